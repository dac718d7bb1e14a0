package com.ixsaza.shike.utils;

import java.io.UnsupportedEncodingException;

public class PinYinUtil {
    /**
     * GB2312 codes (high byte * 256 + low byte) where the first-level characters of each initial
     * begin; the last entry ends the first level. GB2312 orders these characters by pinyin.
     */
    private static final int[] BOUNDS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
            48119, 49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698,
            52980, 53689, 54481, 55290};
    private static final char[] LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    /**
     * Lower-case first pinyin letter of a first-level GB2312 character; an ASCII character comes
     * back lower-cased, anything else as '#'.
     */
    public static char getFirstLetter(char c) {
        if (c < 128) {
            return Character.toLowerCase(c);
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return '#';
        }
        if (bytes.length < 2) {
            return '#';
        }
        int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
        for (int i = 0; i < LETTERS.length; i++) {
            if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
                return LETTERS[i];
            }
        }
        return '#';
    }
}
