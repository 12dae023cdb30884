/*
 * Carries one location as eight strings (coordinates, administrative divisions, street and a
 * position text) and passes it between Android components through Parcel. Parcel strings are read
 * back by position, so writeToParcel and the private Parcel constructor must keep the same field
 * order. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.jalvovel.quickcheckcicada.handset.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressInformation implements Parcelable {

    /**
     * Android calls createFromParcel to rebuild an instance; newArray only allocates an array
     * whose slots are all null.
     */
    public static final Creator<AddressInformation> CREATOR = new Creator<AddressInformation>() {
        @Override
        public AddressInformation createFromParcel(Parcel in) {
            return new AddressInformation(in);
        }

        @Override
        public AddressInformation[] newArray(int size) {
            return new AddressInformation[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added in only one
     * of the two methods, or at a different position, shifts every later value into the wrong
     * field.
     */
    private AddressInformation(Parcel in) {
        mLongitude = in.readString(); // 经度
        mLatitude = in.readString(); // 纬度
        mCountry = in.readString(); // 国家
        mProvince = in.readString(); // 省
        mCity = in.readString(); // 市
        mDistrict = in.readString(); // 区
        mStreet = in.readString(); // 街道
        mPosition = in.readString();
    }

    public AddressInformation() {
    }

    /**
     * Fields are public and mutable, so the getters below give no protection. Any field may be
     * null, and writeString and readString carry null through unchanged.
     */
    public String mLongitude;    // 经度
    public String mLatitude;     // 纬度
    public String mCountry;     // 国家
    public String mProvince;     // 省
    public String mCity;         // 市
    public String mDistrict;     // 区
    public String mStreet;       // 街道
    public String mPosition;

    public String getLongitude() {
        return mLongitude;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getPosition() {
        return mPosition;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLongitude);
        dest.writeString(mLatitude);
        dest.writeString(mCountry);
        dest.writeString(mProvince);
        dest.writeString(mCity);
        dest.writeString(mDistrict);
        dest.writeString(mStreet);
        dest.writeString(mPosition);
    }

}
