/*
 * Holds one location log entry for a pilgrim: its Parse object id, the last known latitude and
 * longitude, and the creation and update times, and passes it between Android components as a
 * Parcelable. The Parse constructor fills everything but address; the Parcel constructor reads
 * back exactly what writeToParcel writes, in the same order.
 */
package com.dalvetix.hajj.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;

public class LogJamaah implements Parcelable
{
    public LogJamaah()
    {
    }

    public LogJamaah(ParseObject logPilgrim)
    {
        this.objectId = logPilgrim.getObjectId();
        // The posisiTerakhir geopoint must be present, since its coordinates are read with no null
        // check.
        ParseGeoPoint currentPosition = logPilgrim.getParseGeoPoint("posisiTerakhir");
        this.latitude = currentPosition.getLatitude();
        this.longitude = currentPosition.getLongitude();
        this.createdAt = logPilgrim.getCreatedAt();
        this.updatedAt = logPilgrim.getUpdatedAt();
    }

    public String objectId;

    public double latitude;

    public double longitude;

    public String address;

    public Date createdAt;

    public Date updatedAt;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.objectId);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.address);
        // Null timestamps are written as -1 and restored as null by the Parcel constructor.
        dest.writeLong(this.createdAt != null ? this.createdAt.getTime() : -1);
        dest.writeLong(this.updatedAt != null ? this.updatedAt.getTime() : -1);
    }

    public static final Parcelable.Creator<LogJamaah> CREATOR = new Parcelable.Creator<LogJamaah>()
    {
        public LogJamaah createFromParcel(Parcel source)
        {
            return new LogJamaah(source);
        }

        public LogJamaah[] newArray(int size)
        {
            return new LogJamaah[size];
        }
    };

    protected LogJamaah(Parcel in)
    {
        // The read order must match writeToParcel exactly, because a parcel carries no field
        // names.
        this.objectId = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.address = in.readString();
        long tmpCreatedAt = in.readLong();
        this.createdAt = tmpCreatedAt == -1 ? null : new Date(tmpCreatedAt);
        long tmpUpdatedAt = in.readLong();
        this.updatedAt = tmpUpdatedAt == -1 ? null : new Date(tmpUpdatedAt);
    }
}
