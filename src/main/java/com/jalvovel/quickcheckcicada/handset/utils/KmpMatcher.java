/*
 * Finds the first place a byte pattern occurs in the first textSize bytes of an array, using
 * Knuth-Morris-Pratt matching. buildFailureTable records how far a partial match may fall back,
 * and indexOf uses that table so the text is never rescanned.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

public class KmpMatcher {

    /**
     * 查找模式(pattern)在文本中(text)字节长度为textSize的首次匹配位置
     *
     * @param text     文本
     * @param pattern  模式
     * @param textSize 文本中参与匹配的字节数
     * @return 首次匹配位置索引，未找到返回-1
     */
    public static int indexOf(byte[] text, byte[] pattern, int textSize) {
        int i, j;
        int[] next = buildFailureTable(pattern);
        // textSize must not exceed text.length; a textSize of 0 returns -1 without scanning.
        if (textSize == 0) {
            return -1;
        } else {
            for (i = 0, j = 0; i < textSize; i++) {
                while (j > 0 && pattern[j] != text[i])
                    j = next[j - 1];
                if (pattern[j] == text[i])
                    j++;
                if (j == pattern.length) {
                    // Example: pattern {1,2,1,2,3} has table {0,0,1,2,0}; in {1,2,1,2,1,2,3} the
                    // mismatch at index 4 falls back to j=2, the match ends at index 6, and 2 is
                    // returned.
                    return i - pattern.length + 1;
                }
            }
        }

        return -1;
    }

    /**
     * 生成匹配的辅助记录表一个容量为pattern.length的辅助数组T[ ]记下各个前缀与后缀的匹配长度。
     *
     * @param pattern 模式
     * @return T[]
     */
    private static int[] buildFailureTable(byte[] pattern) {
        int i, j;
        int[] table;
        j = 0;
        table = new int[pattern.length];
        for (i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i])
                j = table[j - 1];
            if (pattern[j] == pattern[i])
                j++;
            // table[i] is the length of the longest proper prefix of pattern[0..i] that is also a
            // suffix of it.
            table[i] = j;
        }
        return table;
    }
}
