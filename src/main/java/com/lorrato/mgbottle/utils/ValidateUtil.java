/*
 * Checks email addresses and mobile numbers against fixed patterns.
 */
package com.lorrato.mgbottle.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ValidateUtil {

    /**
     * A local part, @, one or more domain labels, then a dot and at least two letters.
     */
    private static final Pattern emailPattern =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * Chinese mainland mobile numbers: 11 digits starting with 1.
     */
    private static final Pattern mobilePattern = Pattern.compile("^1\\d{10}$");

    public static boolean isEmail(String email) {
        // Null or empty input is false before any matching.
        return !TextUtils.isEmpty(email) && emailPattern.matcher(email).matches();
    }

    public static boolean isMobileNO(String mobile) {
        return !TextUtils.isEmpty(mobile) && mobilePattern.matcher(mobile).matches();
    }
}
