/*
 * Describes one calling client by version, uid, pid, package, optional attribution tag and tag, an
 * optional nested identity and a work-source list, and writes it as a safe parcel. The constructor
 * turns any incoming list into an immutable one. equals compares every field, hashCode a subset,
 * and toString builds a short label.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ClientIdentity extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    /**
     * Parcelable factory used to rebuild instances read back from a Parcel.
     */
    public static final Parcelable.Creator<ClientIdentity> CREATOR = new ClientIdentityCreator();
    public final int versionCode;
    public final int uid;
    public final String packageName;
    public final String attributionTag;
    public final String tag;
    public final int pid;
    public final ClientIdentity nestedClientIdentity;
    public final ImmutableList workSourceList;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 1 to 8 identify each value in the safe parcel, so the reading side must use
        // the same ids; pid is id 5 and tag id 6 although the constructor takes tag first.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        SafeParcelWriter.writeInt(parcel, 2, uid);
        SafeParcelWriter.writeString(parcel, 3, packageName, false);
        SafeParcelWriter.writeString(parcel, 4, attributionTag, false);
        SafeParcelWriter.writeInt(parcel, 5, pid);
        SafeParcelWriter.writeString(parcel, 6, tag, false);
        SafeParcelWriter.writeParcelable(parcel, 7, nestedClientIdentity, i, false);
        SafeParcelWriter.writeList(parcel, 8, workSourceList, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final boolean equals(Object obj) {
        // packageName and workSourceList are compared with equals directly and must be non-null on
        // this side, while the tags and nested identity may be null on either side.
        if (obj instanceof ClientIdentity that) {
            return this.versionCode == that.versionCode &&
                    this.uid == that.uid &&
                    this.pid == that.pid &&
                    this.packageName.equals(that.packageName) &&
                    Objects.equal(this.attributionTag, that.attributionTag) &&
                    Objects.equal(this.tag, that.tag) &&
                    Objects.equal(this.nestedClientIdentity, that.nestedClientIdentity) &&
                    this.workSourceList.equals(that.workSourceList);
        } else return false;
    }

    @Override
    public final int hashCode() {
        // Hashes only fields that equals also compares, so equal identities get equal hash codes.
        return Arrays.hashCode(new Object[]{versionCode, packageName, attributionTag, tag});
    }

    @Override
    public final String toString() {
        // The extra 18 characters are a capacity guess for version, separators, brackets and hex
        // tag; the builder grows if it is short.
        int length = packageName.length() + 18;
        if (attributionTag != null) {
            length += attributionTag.length();
        }
        StringBuilder sb = new StringBuilder(length);
        sb.append(versionCode);
        sb.append("/");
        sb.append(packageName);
        if (attributionTag != null) {
            sb.append("[");
            // An attribution tag that begins with the package name is shortened: version 3,
            // package pkg, tag pkg.maps gives 3/pkg[.maps].
            if (attributionTag.startsWith(packageName)) {
                sb.append(attributionTag, packageName.length(), attributionTag.length());
            } else {
                sb.append(attributionTag);
            }
            sb.append("]");
        }
        if (tag != null) {
            sb.append("/");
            // Only the tag's hash is printed, in hex, never the tag text.
            sb.append(Integer.toHexString(tag.hashCode()));
        }
        return sb.toString();
    }

    public ClientIdentity(int versionCode, int uid, String packageName, String attributionTag, String tag, int pid, List workSourceList, ClientIdentity nestedClientIdentity) {
        this.versionCode = versionCode;
        this.uid = uid;
        this.packageName = packageName;
        this.attributionTag = attributionTag;
        this.tag = tag;
        this.pid = pid;
        ImmutableList list;
        // An immutable input is reused through its list view instead of being copied.
        if (workSourceList instanceof ImmutableCollection) {
            list = ((ImmutableCollection) workSourceList).asList();
            // a partial view is copied into a list of its own
            if (list.isPartialView()) {
                Object[] elements = list.toArray();
                int count = elements.length;
                if (count != 0) {
                    list = new RegularImmutableList(count, elements);
                } else {
                    list = RegularImmutableList.EMPTY_LIST;
                }
            }
        } else {
            // Any other list is copied to an array and rejected with NullPointerException naming
            // the first null element's index.
            Object[] elements = workSourceList.toArray();
            int count = elements.length;
            for (int i = 0; i < count; i++) {
                if (elements[i] == null) {
                    throw new NullPointerException("at index " + i);
                }
            }
            // An empty input maps to the shared empty list rather than a new zero-length one.
            if (count != 0) {
                list = new RegularImmutableList(count, elements);
            } else {
                list = RegularImmutableList.EMPTY_LIST;
            }
        }
        this.workSourceList = list;
        this.nestedClientIdentity = nestedClientIdentity;
    }
}
