/*
 * Computes MD5 and SHA-1 digests of strings and turns them into text. The two hex methods share
 * the same byte-to-hex loop. md5Digits renders the same digest in decimal instead, so its output
 * never matches md5Hex for the same input.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 / SHA 摘要工具
 */

public class HashUtils {
    /**
     * 取摘要 (MD5)
     *
     * @param info
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String md5Digits(String info) throws NoSuchAlgorithmException{
        MessageDigest md = MessageDigest.getInstance("MD5");

        // getBytes() uses the platform default charset, so for non-ASCII input the digest can
        // differ from device to device.
        md.update(info.getBytes());
        byte[] digits = md.digest();

        return bytesToDigitString(digits);
    }

    /**
     * byte数组转换成字符串
     *
     * @param bytes
     * @return
     */
    private static String bytesToDigitString(byte[] bytes) {
        // Each byte is appended as a signed decimal number with no separator. A byte 0xF0 becomes
        // "-16", so the length of the result varies with the digest.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buf.append(bytes[i]);
        }
        return buf.toString();
    }

    /**
     * MD5加密
     * @param str_origs ：输入源字符串
     * @return 返回MD5加密后的字符串
     */
    public static String md5Hex(String str_origs){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte [] vals = md.digest(str_origs.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < vals.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, and values below 16 get a
                // leading zero. Every byte therefore yields exactly two hex digits: 0x0A becomes
                // "0a", and the full result is 32 characters.
                int unsignedByte = vals[i] & 0xFF;
                if( unsignedByte < 16 ){
                    sb.append("0");
                }
                sb.append(Integer.toHexString(unsignedByte));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SHA1加密算法
     * @param encryptStr：输入源字符串
     * @return 返回sha1加密后的字符串
     * @throws UnsupportedEncodingException
     */
    public static String sha1Hex(final String encryptStr) throws UnsupportedEncodingException {
        MessageDigest mDigest = null;
        try {
            // "SHA" names SHA-1 in the standard JCA providers. If it is unavailable, the error is
            // printed and an empty string is returned instead of throwing.
            mDigest = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        byte[] result = mDigest.digest(encryptStr.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            int unsignedByte = result[ i ] & 255;
            if( unsignedByte < 16 ){
                sb.append("0");
            }
            sb.append(Integer.toHexString(unsignedByte));
        }
        return sb.toString() ;
    }
}
