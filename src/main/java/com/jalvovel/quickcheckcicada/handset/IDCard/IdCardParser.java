/*
 * Turns a card reader's 256-byte text block into a map from integer keys to strings. parse decodes
 * the two bytes at offset 248 as a type mark. The mark chooses one of three {key, byte offset,
 * byte length} tables. Each field is decoded as UTF-16LE and trimmed. Gender codes and, for the
 * resident table only, the nation code are then mapped to words, and key 16 records which table
 * was used.
 */
package com.jalvovel.quickcheckcicada.handset.IDCard;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * 身份证文字信息解析（256字节，UCS-2 小端）
 */
public class IdCardParser {

    /**
     * newDecoder() reports malformed input rather than replacing it, so a bad field makes parse
     * return an empty map.
     */
    private static final Charset UCS2 = Charset.forName("UTF-16LE");

    // {key, 偏移, 长度}
    private static final int[][] ID_FIELDS = {{0, 0, 30}, {1, 30, 2}, {2, 32, 4}, {3, 36, 16}, {4, 52, 70},
            {5, 122, 36}, {6, 158, 30}, {7, 188, 16}, {8, 204, 16}};
    /**
     * Keys 12 and 6 in this table read the same 8 bytes at offset 240.
     */
    private static final int[][] FGR_FIELDS = {{9, 0, 120}, {1, 120, 2}, {5, 122, 30}, {10, 152, 6}, {0, 158, 30},
            {7, 188, 16}, {8, 204, 16}, {3, 220, 16}, {11, 236, 4}, {12, 240, 8}, {6, 240, 8}, {13, 248, 2}};
    private static final int[][] GAT_FIELDS = {{0, 0, 30}, {1, 30, 2}, {3, 36, 16}, {4, 52, 70}, {5, 122, 36},
            {6, 158, 30}, {7, 188, 16}, {8, 204, 16}, {12, 220, 18}, {15, 238, 4}, {14, 248, 2}};

    // GB 3304 民族代码 01-56
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    public static HashMap<Integer, String> parse(byte[] data) {
        HashMap<Integer, String> map = new HashMap<>();
        // The largest field end in any table is 248 + 2 = 250, so 250 bytes keep every
        // ByteBuffer.wrap in range.
        if (data == null || data.length < 250) {
            return map;
        }
        int[][] fields;
        try {
            String mark = text(data, 248, 2);
            // A mark of "I" selects FGR_FIELDS and "J" selects GAT_FIELDS; any other text,
            // including spaces trimmed to nothing, falls back to ID_FIELDS.
            fields = mark.equals("I") ? FGR_FIELDS : mark.equals("J") ? GAT_FIELDS : ID_FIELDS;
            for (int[] field : fields) {
                map.put(field[0], text(data, field[1], field[2]));
            }
        } catch (CharacterCodingException e) {
            // Partial results are dropped, so callers get either every field or none.
            return new HashMap<>(); // 非 UCS-2 文字，无法解析
        }
        // All three tables contain key 1, so gender is never null here; "1" becomes 男, "2" becomes
        // 女, and anything else is kept as read.
        String gender = map.get(1);
        map.put(1, gender.equals("1") ? "男" : gender.equals("2") ? "女" : gender);
        if (fields == ID_FIELDS) {
            map.put(2, nation(map.get(2)));
        }
        // Identity comparison works because fields always holds one of the three constant arrays.
        map.put(16, fields == FGR_FIELDS ? "FGR" : fields == GAT_FIELDS ? "GAT" : "ID");
        return map;
    }

    private static String text(byte[] data, int offset, int length) throws CharacterCodingException {
        // trim strips the space padding, since a UTF-16LE pair of 0x20 0x00 decodes to U+0020.
        return UCS2.newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString().trim();
    }

    /**
     * Maps a 1-based code onto NATIONS, so "03" gives 3, then NATIONS[2], which is 回. A
     * non-numeric or out-of-range code is returned unchanged.
     */
    private static String nation(String code) {
        try {
            int index = Integer.parseInt(code);
            if (index >= 1 && index <= NATIONS.length) {
                return NATIONS[index - 1];
            }
        } catch (NumberFormatException e) {
        }
        return code;
    }
}
