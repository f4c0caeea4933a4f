// Stand-in for the EasyImage picker's picked-file record (x7.d_2): the file's Uri (b) and the
// app's own copy of it (c); Parcelable so the picker can keep it in a Bundle.
package x7;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class d_2 implements Parcelable {
    public final Uri b;
    public final File c;

    public d_2(Uri b, File c) {
        this.b = b;
        this.c = c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(b, flags);
        out.writeString(c.getPath());
    }

    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel in) {
            return new d_2(in.readParcelable(Uri.class.getClassLoader()), new File(in.readString()));
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };
}
