/*
 * Describes a beacon region by an identifier plus an optional proximity UUID, major and minor,
 * where null fields act as wildcards. equals compares the identifier and then only the fields this
 * region sets. hashCode uses the identifier alone, so matching regions hash alike. Regions are
 * flattened to a Parcel field by field and rebuilt in the same order.
 */
package com.dalvetix.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class CBRegion implements Parcelable {
    public enum State {
        INSIDE,
        OUTSIDE
    }

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    CBRegion() {
        // The default region has no UUID, major or minor, so its equals() matches any region with
        // the identifier "DalvetixSDK".
        this("DalvetixSDK", null, null, null);
    }

    public CBRegion(@NonNull final String identifier,
                    @Nullable final String proximityUUID, @Nullable final Integer major,
                    @Nullable final Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public Integer getMajor() {
        return this.major;
    }

    public Integer getMinor() {
        return this.minor;
    }

    @Override
    public String toString() {
        // Fields are shown from left to right and stop at the first unset one. For example,
        // identifier X, UUID u, major 1 and minor null give "X-u-1-*". A minor without a major is
        // dropped, so X, u, null, 5 gives "X-u-*-*". An empty UUID is treated like a null one.
        return !TextUtils.isEmpty(proximityUUID) && major != null && minor != null
                ? String.format("%s-%s-%d-%d", identifier, proximityUUID, major, minor)
                : !TextUtils.isEmpty(proximityUUID) && major != null
                ? String.format("%s-%s-%d-*", identifier, proximityUUID, major)
                : !TextUtils.isEmpty(proximityUUID)
                ? String.format("%s-%s-*-*", identifier, proximityUUID)
                : String.format("%s-*-*-*", identifier);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            if (o instanceof CBRegion) {
                CBRegion region = (CBRegion) o;
                // Matching is one-directional because only this region's unset fields are skipped.
                // For example, (A, u, 1, null) equals (A, u, 1, 5), but the reverse compares 5
                // with null and gives false.
                result = this.identifier.equals(region.getIdentifier());

                // unset fields of this region act as wildcards
                if (this.proximityUUID != null) {
                    result &= this.proximityUUID.equals(region.proximityUUID);
                }
                if (this.major != null) {
                    result &= this.major.equals(region.major);
                }
                if (this.minor != null) {
                    result &= this.minor.equals(region.minor);
                }
            }
        }

        return result;
    }

    /**
     * Only the identifier, since unset fields match any value in equals.
     */
    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.proximityUUID);
        // writeValue is used instead of writeInt so that a null major or minor survives the round
        // trip and stays a wildcard.
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
    }

    private CBRegion(Parcel in) {
        this.identifier = in.readString();
        this.proximityUUID = in.readString();
        // Reads must follow the write order of identifier, UUID, major, minor, or fields would
        // shift into one another.
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<CBRegion> CREATOR =
            new Creator<CBRegion>() {
                @Override
                public CBRegion createFromParcel(Parcel source) {
                    return new CBRegion(source);
                }

                @Override
                public CBRegion[] newArray(int size) {
                    return new CBRegion[size];
                }
            };
}
