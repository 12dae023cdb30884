/*
 * Checks the location report. A GPS fix set on the shadow location manager, and an address set on
 * the geocoder the location service uses, reach the server as machineInfoDto under
 * /sendmachinelocation. Reports repeat every 60 s. A geocoder error keeps the previous coordinates
 * and address, while a fix for which no address is found sends the new coordinates with null
 * address fields.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

public class LocationTest extends AppTestBase {
    @Test
    public void fixWithAddressReachesTheServerAsTheMachinesLocation() throws Exception {
        // The stored serial number is marked as configured, so the report carries it as
        // machineSerialNo.
        DeviceInfoPrefs.setDeviceSn(app(), "5a0000000002");
        DeviceInfoPrefs.setSnConfigured(app(), true);
        fix(31.2304, 121.4737, "中国", "上海市", "黄浦区", "南京东路", "上海市黄浦区南京东路1号");
        JSONObject dto = upload(0);
        assertEquals("the stored SN", "5a0000000002", dto.getString("machineSerialNo"));
        assertEquals("31.2304", dto.getString("latitude"));
        assertEquals("121.4737", dto.getString("longitude"));
        // Province and city both come out as 上海市, because fix sets the admin area and the locality
        // to the same value.
        assertEquals("中国 上海市 上海市 黄浦区 南京东路 上海市黄浦区南京东路1号", dto.getString("country") + " "
                + dto.getString("province") + " " + dto.getString("city") + " " + dto.getString("district") + " "
                + dto.getString("street") + " " + dto.getString("position"));
        // Version code and name are separate fields, joined here only for one comparison.
        assertEquals("3 1.0.3", dto.getString("softwareVersionCode") + " " + dto.getString("softwareVersionName"));
    }

    @Test
    public void addressServiceErrorKeepsTheStoredLocationAndAFixWithoutAddressClearsIt() throws Exception {
        fix(31.2304, 121.4737, "中国", "上海市", "黄浦区", "南京东路", "上海市黄浦区南京东路1号");
        upload(0);
        // With the geocoder absent the lookup for the second fix fails, and the report 60 s later
        // keeps the first fix's coordinates and address.
        ShadowGeocoder.setIsPresent(false);
        fix(39.9042, 116.4074);
        advance(60000);
        JSONObject kept = upload(1);
        assertEquals("31.2304 上海市 上海市黄浦区南京东路1号", kept.getString("latitude") + " "
                + kept.getString("city") + " " + kept.getString("position"));

        // Once present again, the geocoder returns the empty list set by the last fix, so the
        // third report has the new coordinates and null city and position.
        ShadowGeocoder.setIsPresent(true);
        advance(60000);
        JSONObject bare = upload(2);
        assertEquals("39.9042 116.4074", bare.getString("latitude") + " " + bare.getString("longitude"));
        assertTrue(bare.isNull("city") && bare.isNull("position"));
    }

    /** Sets the device's last GPS fix and, when given, the address the geocoder finds for it. */
    private void fix(double lat, double lng, String... address) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The geocoder is fetched by reflection from the location service's client, so the shadow
        // results apply to the instance the code under test queries.
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(app().locationService, "locationClient"), "geocoder");
        // No address arguments means the geocoder finds nothing for this fix.
        if (address.length == 0) {
            shadowOf(geocoder).setFromLocation(Collections.emptyList());
            return;
        }
        Address a = new Address(Locale.CHINA);
        a.setCountryName(address[0]);
        a.setAdminArea(address[1]);
        // address[1] fills both the admin area and the locality.
        a.setLocality(address[1]);
        a.setSubLocality(address[2]);
        a.setThoroughfare(address[3]);
        a.setAddressLine(0, address[4]);
        shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
    }

    private JSONObject upload(int n) throws Exception {
        // Reports are counted from zero, so upload(n) waits for the (n+1)th report and parses its
        // machineInfoDto field as JSON.
        waitFor("location upload " + n, () -> server.sentTo("/sendmachinelocation").size() > n);
        return new JSONObject(server.sentTo("/sendmachinelocation").get(n).fields.get("machineInfoDto"));
    }
}
