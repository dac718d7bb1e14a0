/*
 * Checks form input against fixed regular expressions; both checks return false for null instead
 * of throwing.
 */
package com.ixsaza.shike.utils;

import java.util.regex.Pattern;

public class RegUtil {
    /** 11-digit mainland mobile number: 1, then 3-9, then 9 digits. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Needs at least one dot after the @.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isMobileNO(CharSequence s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }
}
