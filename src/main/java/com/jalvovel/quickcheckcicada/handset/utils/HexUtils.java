/*
 * Turns the first len bytes of an array into lowercase hex, two characters per byte; len must not
 * exceed the array length.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

public class HexUtils {




    /**
     * 字节转十六进制
     *
     * @param bytes 字节数据
     * @param len   转换的字节数
     * @return 小写十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, int len) {
        final StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            int j = bytes[i];
            // Negative bytes have 256 added, so -1 becomes 255 and gives "ff"; values below 16 get
            // a leading zero, so 10 gives "0a".
            if (j < 0) {
                j = 256 + j;
            }
            if (j < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(j, 16));
            sb.append("");
        }

        return sb.toString();
    }
}
