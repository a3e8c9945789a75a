// Stand-in replacement for the maker's bigapple library: date text as the DAOs store it.
package com.selmelia.andframe.bigapple.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS", or null for null. */
    public static String date2String(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss", or null for null. */
    public static String date2StringBySecond(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** Parses what date2StringBySecond writes; null for null or other text. */
    public static Date string2DateTime(String text) {
        return string2Date(text, "yyyy-MM-dd HH:mm:ss");
    }

    /** Null for null or text that does not match the pattern. */
    public static Date string2Date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
