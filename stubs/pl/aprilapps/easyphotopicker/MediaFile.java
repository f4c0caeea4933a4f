// Stand-in for the EasyImage picker's picked-file record: the file's Uri and the app's own copy of
// it; Parcelable so the picker can keep it in a Bundle.
package pl.aprilapps.easyphotopicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MediaFile implements Parcelable {
    public final Uri uri;
    public final File file;

    public MediaFile(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(uri, flags);
        out.writeString(file.getPath());
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in.readParcelable(Uri.class.getClassLoader()), new File(in.readString()));
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
