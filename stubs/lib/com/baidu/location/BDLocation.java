// Stand-in for the Baidu location SDK's result: an Android Location fix and its geocoded Address.
package com.baidu.location;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final String time;
    private double latitude;
    private double longitude;
    private float radius;
    private float speed;
    private float direction;
    private double altitude;
    private boolean hasAltitude;
    private int satelliteNumber;
    private String country;
    private String countryCode;
    private String province;
    private String city;
    private String district;
    private String street;
    private String addrStr;
    private final List<Poi> poiList = new ArrayList<>();

    BDLocation(int locType, Location fix, Address address) {
        this.locType = locType;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(fix != null ? fix.getTime() : System.currentTimeMillis()));
        if (fix != null) {
            // Coordinates are taken from the Android fix unchanged, while the SDK returns them in
            // the coordinate system chosen with setCoorType.
            latitude = fix.getLatitude();
            longitude = fix.getLongitude();
            radius = fix.getAccuracy();
            speed = fix.getSpeed() * 3.6f;
            direction = fix.getBearing();
            altitude = fix.getAltitude();
            hasAltitude = fix.hasAltitude();
            Bundle extras = fix.getExtras();
            satelliteNumber = extras != null ? extras.getInt("satellites") : 0;
        }
        if (address != null) {
            country = address.getCountryName();
            countryCode = address.getCountryCode();
            province = address.getAdminArea();
            city = address.getLocality();
            district = address.getSubLocality();
            street = address.getThoroughfare();
            addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        }
    }

    public int getLocType() { return locType; }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation: return "gps location successful";
            case TypeNetWorkLocation: return "network location successful";
            case TypeServerError: return "address service failed";
            default: return "no location fix available";
        }
    }

    public String getTime() { return time; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public double getAltitude() { return altitude; }
    public boolean hasAltitude() { return hasAltitude; }
    public int getSatelliteNumber() { return satelliteNumber; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
    public String getProvince() { return province; }
    /**
     * Always null here, as are the location description and the empty POI list, while the SDK
     * fills them when the options ask for them.
     */
    public String getCityCode() { return null; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }
    public String getAddrStr() { return addrStr; }
    public String getLocationDescribe() { return null; }
    public List<Poi> getPoiList() { return poiList; }
    public int getUserIndoorState() { return 0; }
    public int getGpsAccuracyStatus() { return 0; }
    public int getOperators() { return 0; }
}
