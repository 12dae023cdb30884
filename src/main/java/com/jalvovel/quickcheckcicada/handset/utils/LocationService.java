/*
 * Wraps a Baidu LocationClient: the constructor creates it with the options from buildOption.
 * Callers register listeners and then call start to receive location results. buildOption builds
 * its option object once and returns that same object on later calls.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 实现实时定位功能
 */

public class LocationService {

    private LocationClient locationClient = null;
    private LocationClientOption locationOption;
    private Object lock = new Object();

    public LocationService(Context context) {

        synchronized (lock){
            // A new instance always has a null client here, so each LocationService creates its
            // own client.
            if (locationClient == null) {
                locationClient = new LocationClient(context);
                locationClient.setLocOption(buildOption());
            }
        }

    }

    public void registerListener(BDAbstractLocationListener listener) {
        // Passes the listener straight to the client, with no check for duplicates.
        locationClient.registerLocationListener(listener);
    }

    public void start() {
        locationClient.start();
    }

    /**
     * 获取定位客户端参数配置
     * @return LocationClientOption
     */

    public LocationClientOption buildOption() {

        // Built once per instance and cached, so later calls return the same object and any change
        // to it is shared.
        if(locationOption == null){

            locationOption = new LocationClientOption();
            // 设置定位模式
            locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // 设置坐标类型
            locationOption.setCoorType("bd09ll");
            // Requests repeat on a 60000 ms span, in bd09ll coordinates, with address, location
            // description and POI list, GPS on, and no altitude or direction.
            locationOption.setScanSpan(60000);
            locationOption.setIsNeedAddress(true);
            locationOption.setIsNeedLocationDescribe(true);
            locationOption.setNeedDeviceDirect(false);
            locationOption.setLocationNotify(false);
            locationOption.setIgnoreKillProcess(true);
            locationOption.setIsNeedLocationDescribe(true);
            locationOption.setIsNeedLocationPoiList(true);
            locationOption.SetIgnoreCacheException(false);
            locationOption.setOpenGps(true);
            locationOption.setIsNeedAltitude(false);
        }

        return locationOption;

    }

}
