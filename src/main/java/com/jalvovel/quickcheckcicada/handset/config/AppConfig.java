/*
 * Holds app-wide settings as mutable public static fields, so any class can read or overwrite them
 * directly, with no synchronization and no reset. Server addresses, feature flags, the logging
 * switch and the selected MachineType all live here.
 */
package com.jalvovel.quickcheckcicada.handset.config;

public class AppConfig {
    public static String siteUrl = "http://www.site.example";
    public static String apiBaseUrl = "http://api.service.example";
    public static String socketUrl = "ws://203.0.113.10:9502";
    public static boolean enableFlagE = true;
    public static String downloadDir;
    public static boolean logToFile = true;
    public static boolean enableFlagH;
    // The serial port screen; HandsetApplication turns it off above Android 6.
    public static boolean useSerialPortScreen = true;
    public static MachineType machineType = MachineType.WSD;
    public static boolean isTallScreen;
    public static boolean productionMode;
    public static boolean useTtyS1 = false;

    /**
     * Closed set of hardware variants that machineType may hold; WSD is the default.
     */
    public enum MachineType {
        EIHOO, LECON, ZHUOBO, WSD, HANDSET, IDCARD, TLC
    }
}
