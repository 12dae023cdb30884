/*
 * Sets up the inherited serial handling with 9600 baud, a three-byte prefix marker and, above API
 * 23, /dev/ttyS4. It parses info frames with its own ASCII-digit-pair decoder.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Build;

public class LekangSerialPort extends SerialPortUtils {

    public LekangSerialPort() {

        baudRate = 9600;
        prefixMarker[0] = (byte) 0x01;
        prefixMarker[1] = (byte) 0x39;
        prefixMarker[2] = (byte) 0x31;
        // M is API 23; at 23 and below the inherited path stays.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            portPath = "/dev/ttyS4";
        }
    }

    private final String tag = "LekangSerialPortUtils";

    @Override
    public void parseDeviceInfo(byte[] buffer, int len) {
        // The serial number is decoded from offset 17 and the version from offset 5, each as six
        // bytes; the version bytes become a String in the platform charset.
        byte[] sn = decodeHexBytes(buffer, 17);
        String serialNum = HexUtils.bytesToHex(sn, sn.length);
        infoListener.onSerialNumReceive(serialNum);

        byte[] v = decodeHexBytes(buffer, 5);
        String version = new String(v);
        infoListener.onVersionNumberReceive(version);
    }

    @Override
    protected byte[] decodeHexBytes(byte[] buffer, int offset) {
        byte[] sn = new byte[6];
        int loc = offset;
        for (int i = 0; i < 6; i++) {
            // Each pair of ASCII digits becomes one byte, so "12" gives 1*16+2 = 0x12; twelve
            // characters are read starting at offset.
            sn[i] = (byte) ((buffer[loc] - 48) * 16 + (buffer[loc + 1] - 48));
            loc += 2;
        }
        return sn;
    }
}
