/*
 * Turns a buffer of framed ASCII-digit text into raw bytes. decodeFrames finds each frame by its
 * marker byte and passes the frame's payload to parseHexBytes, which packs pairs of characters
 * into single bytes.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import java.util.ArrayList;
import java.util.List;

public class HexCodec {
    public static byte [] decodeFrames(byte[] buf) {
        List<Integer> hexIdList = new ArrayList<>();
        for (int i = 0; i < buf.length; i ++){
            if (buf[i] == 1) {
               hexIdList.add(i);
            }
        }
        // The buffer length is added as an end sentinel for the last frame. Each frame costs six
        // non-payload bytes: the marker, four more after it, and one before the next frame. A
        // 16-byte buffer with one marker at index 0 therefore yields (16 - 6) / 2 = 5 bytes.
        hexIdList.add(buf.length);
        byte[] dest = new byte[(buf.length - (hexIdList.size()-1) * 6) / 2];
        int dest_idx = 0;
        for (int i = 0; i < hexIdList.size() - 1; i ++  ){
            int start_idx = hexIdList.get(i) + 5;
            int stop_idx = hexIdList.get(i+1) - 1;
            byte [] hex2chars = parseHexBytes(buf, start_idx, stop_idx - start_idx);
            System.arraycopy(hex2chars, 0, dest, dest_idx, hex2chars.length);
            dest_idx += hex2chars.length;
        }
        return dest;
    }

    public static byte[] parseHexBytes(byte[] buf, int start_idx, int len) {
        byte dest[] = new byte[len/2];
        for (int i = 0; i < dest.length; i ++) {
            int tmp_idx = start_idx + i*2;
            // Each pair is combined as (first - 0x30) * 16 + (second - 0x30), so the characters
            // '3' and '7' give 0x37. An odd length drops the last character.
            dest[i] = (byte) ( (buf[tmp_idx] - 0x30) * 0x10 + (buf[tmp_idx + 1] - 0x30));
        }
        return dest;
    }
}
