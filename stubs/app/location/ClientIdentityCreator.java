// Stand-in for Google Play services' internal ClientIdentity creator (not in any published
// library): reads back the fields 1 to 8 that ClientIdentity.writeToParcel writes.
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ClientIdentityCreator implements Parcelable.Creator<ClientIdentity> {
    @Override
    public ClientIdentity createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0, uid = 0, pid = 0;
        String packageName = null, attributionTag = null, tag = null;
        ClientIdentity nested = null;
        ArrayList<Object> workSourceList = new ArrayList<>();
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: versionCode = SafeParcelReader.readInt(parcel, header); break;
                case 2: uid = SafeParcelReader.readInt(parcel, header); break;
                case 3: packageName = SafeParcelReader.createString(parcel, header); break;
                case 4: attributionTag = SafeParcelReader.createString(parcel, header); break;
                case 5: pid = SafeParcelReader.readInt(parcel, header); break;
                case 6: tag = SafeParcelReader.createString(parcel, header); break;
                case 7: nested = SafeParcelReader.createParcelable(parcel, header, ClientIdentity.CREATOR); break;
                case 8: SafeParcelReader.readList(parcel, header, workSourceList, ClientIdentity.class.getClassLoader()); break;
                default: SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ClientIdentity(versionCode, uid, packageName, attributionTag, tag, pid, workSourceList, nested);
    }

    @Override
    public ClientIdentity[] newArray(int size) {
        return new ClientIdentity[size];
    }
}
