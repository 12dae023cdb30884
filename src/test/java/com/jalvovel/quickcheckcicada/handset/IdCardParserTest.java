/*
 * Checks IdCardParser on the three card layouts it knows. block() lays texts end to end at the
 * given byte lengths in a space-padded 256-byte block. map() builds the expected result from key
 * and value pairs.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;

import com.jalvovel.quickcheckcicada.handset.IDCard.IdCardParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

public class IdCardParserTest {
    /** A reader's text block: each field's byte length, then its text in UCS-2 little-endian, padded with spaces to 256 bytes. */
    static byte[] block(Object... lengthsAndTexts) {
        byte[] out = new byte[256];
        // Spaces at even indexes with zero bytes after them decode as U+0020 in UTF-16LE, which
        // parse trims away.
        for (int i = 0; i < out.length; i += 2) out[i] = ' ';
        // The offset advances by each declared length whatever the text's size, so block(30, …, 2,
        // "1") puts "1" at byte 30.
        for (int i = 0, at = 0; i < lengthsAndTexts.length; at += (Integer) lengthsAndTexts[i], i += 2) {
            byte[] text = ((String) lengthsAndTexts[i + 1]).getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(text, 0, out, at, text.length);
        }
        return out;
    }

    private static HashMap<Integer, String> map(Object... keysAndValues) {
        HashMap<Integer, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((Integer) keysAndValues[i], (String) keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void parsesResidentForeignResidentAndResidencePermitCards() {
        // Resident layout: nation "03" becomes 回, gender "1" becomes 男, and key 16 is "ID".
        assertEquals(map(0, "张三", 1, "男", 2, "回", 3, "19900307", 4, "北京市东城区", 5, "110101199003071234",
                6, "北京市公安局", 7, "20150101", 8, "20350101", 16, "ID"),
                IdCardParser.parse(block(30, "张三", 2, "1", 4, "03", 16, "19900307", 70, "北京市东城区",
                        36, "110101199003071234", 30, "北京市公安局", 16, "20150101", 16, "20350101")));
        // The lengths before "I" add up to 248, the offset where parse reads the type mark, so the
        // FGR table is chosen.
        assertEquals(map(9, "SMITH JOHN", 1, "女", 5, "USA110090010101", 10, "USA", 0, "史密斯", 7, "20170101",
                8, "20270101", 3, "19800101", 11, "01", 12, "1100", 6, "1100", 13, "I", 16, "FGR"),
                IdCardParser.parse(block(120, "SMITH JOHN", 2, "2", 30, "USA110090010101", 6, "USA", 30, "史密斯",
                        16, "20170101", 16, "20270101", 16, "19800101", 4, "01", 8, "1100", 2, "I")));
        // The lengths before "J" also add up to 248. GAT_FIELDS has no key 2, so no nation entry
        // is expected.
        assertEquals(map(0, "李四", 1, "男", 3, "19851231", 4, "香港", 5, "810000198512310011", 6, "公安部",
                7, "20190101", 8, "20240101", 12, "H00000001", 15, "01", 14, "J", 16, "GAT"),
                IdCardParser.parse(block(30, "李四", 2, "1", 4, "", 16, "19851231", 70, "香港", 36, "810000198512310011",
                        30, "公安部", 16, "20190101", 16, "20240101", 18, "H00000001", 4, "01", 6, "", 2, "J")));
    }
}
