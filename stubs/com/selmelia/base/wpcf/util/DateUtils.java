// Stand-in replacement for the maker's wpcf socket library: date helpers.
package com.selmelia.base.wpcf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date addMinute(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String date2StringBySecond(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
