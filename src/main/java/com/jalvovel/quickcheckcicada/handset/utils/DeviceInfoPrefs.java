/*
 * Reads and writes device settings in one SharedPreferences file opened in private mode (the 0
 * argument). Each setter opens the file, changes one key and commits it synchronously, so the
 * value is written before the call returns. Each getter returns a fixed default when its key was
 * never set.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.content.Context;

public class DeviceInfoPrefs {
    /**
     * Every accessor looks up this name on each call, so all keys below live in the file it names.
     */
    public static String PREFS_NAME = "device_information";

    /**
     * 连接类型
     * @param paramContext
     * @return
     */
    public static int getLinkType(Context paramContext) {
        // Returns 2 when no link type has been stored.
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getInt("LinkType", 2);
    }

    public static void setLinkType(Context paramContext, int paramInt) {
        // commit blocks the calling thread until the write finishes.
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putInt("LinkType", paramInt).commit();
    }

    /**
     * 是否通过USB设备进行连接
     * @param paramContext
     * @param paramInt
     */
    public static void setUsbPort(Context paramContext, boolean paramInt) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("IsUsbPort", paramInt).commit();
    }


    /**
     * 设备序列号
     * @param paramContext
     * @return
     */
    public static String getDeviceSn(Context paramContext) {
        // Returns an empty string, not null, before a serial number has been saved.
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getString("DeviceSN", "");
    }

    public static void setDeviceSn(Context paramContext, String paramString) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putString("DeviceSN", paramString).commit();
    }

    /**
     * 设备版本
     * @param paramContext
     * @return
     */
    public static String getDeviceVn(Context paramContext) {
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getString("DeviceVN", "");
    }

    public static void setDeviceVn(Context paramContext, String paramString) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putString("DeviceVN", paramString).commit();
    }

    /**
     * 设备是否配置过SN
     * @param paramContext
     * @return
     */
    public static boolean isSnConfigured(Context paramContext) {
        // Defaults to false, so a fresh install reads as not configured.
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getBoolean("sn_configed", false);
    }

    public static void setSnConfigured(Context paramContext, boolean paramBoolean) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("sn_configed", paramBoolean).commit();
    }

    /**
     * 主页配置
     *
     * @param paramContext
     * @return
     */
    public static String getHomeConfig(Context paramContext) {
        // Unlike the serial and version getters, this returns null when nothing is stored.
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getString("home_config", null);
    }

    public static void setHomeConfig(Context paramContext, String paramString) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putString("home_config", paramString).commit();
    }

    /**
     * 扫描配置
     *
     * @param paramContext
     * @return
     */
    public static String getScanConfig(Context paramContext) {
        // Also returns null when no scan configuration is stored.
        return paramContext.getSharedPreferences(PREFS_NAME, 0).getString("scan_config", null);
    }

    public static void setScanConfig(Context paramContext, String paramString) {
        paramContext.getSharedPreferences(PREFS_NAME, 0).edit().putString("scan_config", paramString).commit();
    }
}
