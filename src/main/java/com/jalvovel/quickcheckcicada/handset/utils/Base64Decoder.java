/*
 * Decodes standard Base64 text (A-Z, a-z, 0-9, '+', '/', with '=' padding) into bytes. decode
 * wraps decodeInto, which takes four characters at a time, maps each through sextetValue to a
 * 6-bit value, and splits the 24-bit sum into three bytes. Those bytes are written to an in-memory
 * stream whose contents decode returns.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Decoder {

    public Base64Decoder() {
    }

    private static final char[] alphabet = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "+/").toCharArray();

    //sextet: 六位字节
    //char -> sextet
    private static int sextetValue(char ch) {
        // '=' maps to 0 so a padded group still forms a 24-bit value, and decodeInto then drops
        // the bytes that padding filled; any other character outside the alphabet throws
        // RuntimeException.
        int sVal = 0;
        //A - Z ==> 0 - 25
        if (ch >= 'A' && ch <= 'Z') {
            sVal = ch - 'A';
        }
        //a - z ==> 26 - 51
        else if (ch >= 'a' && ch <= 'z') {
            sVal = ch - 'a';
            sVal += 26;
        }
        //0 - 9  ==> 52 - 61
        else if (ch >= '0' && ch <= '9') {
            sVal = ch - '0';
            sVal += 26 + 26;
        }
        //+ ==> 62
        else if (ch == '+') {
            sVal = 62;
        }
        // / ==> 63
        else if (ch == '/') {
            sVal = 63;
        }
        //= 填充字节，不解码
        else if (ch == '=') {
            sVal = 0;
        }
        //其他字符不支持
        else {
            throw new RuntimeException("unexpected code: " + ch);
        }
        return sVal;
    }

    /**
     * decodes a Base64 string into octets
     * 每四个Base64字节为一组，每组解码成3个字节
     *
     * @param base64       a Base64 String
     * @param decodedBytes the stream receiving the decoded data bytes
     */
    private static void decodeInto(String base64, OutputStream decodedBytes)
            throws IOException {
        // Whitespace (any char at or below ' ') is skipped only before a group; each group then
        // reads i to i+3 directly, so the input must hold whole groups of four characters.
        int len = base64.length();
        int i = 0;

        //decoding
        while (i < len) {
            // skip whitespace
            if ((base64.charAt(i) <= ' ')) {
                i++;
                continue;
            }
            if (i == len) {
                break;
            }

            /* 读取base64中的四个字节 */
            // decode the next 4 base64 chars into a 24-bit integer
            int tri = (sextetValue(base64.charAt(i)) << 18)
                    + (sextetValue(base64.charAt(i + 1)) << 12)
                    + (sextetValue(base64.charAt(i + 2)) << 6)
                    + (sextetValue(base64.charAt(i + 3)));

            /* 保存base64的四个字节解码成3个字节 */
            int triCh1 = (tri >> 16) & 0xff;
            // Example: "TWFu" gives sextets 19, 22, 5 and 46, so tri is 0x4D616E, which splits
            // into the bytes 0x4D, 0x61 and 0x6E.
            int triCh2 = (tri >> 8) & 0xff;
            int triCh3 = tri & 0xff;

            // two equal signs: only the first byte is real data
            if (base64.charAt(i + 2) == '=') {
                // Padding ends decoding at once, so nothing after the first padded group is read;
                // for example "TQ==" gives tri 0x4D0000 and only 0x4D is written.
                decodedBytes.write(triCh1);
                return;
            }

            // one equal sign: only the first two bytes are real data
            if (base64.charAt(i + 3) == '=') {
                decodedBytes.write(triCh1);
                decodedBytes.write(triCh2);
                return;
            }

            //three bytes of real data
            decodedBytes.write(triCh1);
            decodedBytes.write(triCh2);
            decodedBytes.write(triCh3);

            i += 4;
        }
    }

    /**
     * Base64解码
     *
     * @param string Base64编码的字符串
     * @return 解码后的字节数据
     */
    public static byte[] decode(String string) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Writes to a ByteArrayOutputStream do not fail, so this catch is not expected to run;
            // if it does, a RuntimeException with no message is thrown.
            decodeInto(string, outputStream);
        } catch (IOException ioe) {
            throw new RuntimeException();
        }
        // The bytes are copied out before close, and a close failure is only printed, so the
        // decoded data is still returned.
        byte[] decodedBytes = outputStream.toByteArray();

        try {
            outputStream.close();
        } catch (IOException ioe) {
            System.err.println("Error while decoding BASE64: " + ioe.toString());
        }
        return decodedBytes;
    }
}
