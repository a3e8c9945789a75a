/*
 * Formats and shifts dates with SimpleDateFormat and Calendar in the default time zone and locale;
 * null dates format as "".
 */
package com.selmelia.weike.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /** 按格式输出；null 得到 "" */
    public static String date2String(Date date, String pattern) {
        // A new SimpleDateFormat per call means no formatter state is shared between callers or
        // threads.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** 精确到秒："yyyy-MM-dd HH:mm:ss" */
    public static String date2StringBySecond(Date date) {
        return date2String(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** 当前时间，精确到毫秒 */
    public static String currentDate2String() {
        return date2String(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /** 加上若干分钟（可为负） */
    public static Date addMinute(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /** 上传文件按日期分的目录，如 "2024/05/20/" */
    public static String getIndexName() {
        return date2String(new Date(), "yyyy/MM/dd/");
    }

    /** 最新消息的时间：今天 "HH:mm"，昨天 "昨天"，今年 "MM-dd"，更早 "yyyy-MM-dd" */
    public static String getMsgLatestTimeString(Date date) {
        if (date == null) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        if (isSameDay(today, time)) {
            return date2String(date, "HH:mm");
        }
        // today now points one day back, and the year check below uses this shifted calendar. So
        // on the first day of a year, an older date from the year before still matches that year
        // and gets "MM-dd".
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(today, time)) {
            return "昨天";
        }
        if (today.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            return date2String(date, "MM-dd");
        }
        return date2String(date, "yyyy-MM-dd");
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
