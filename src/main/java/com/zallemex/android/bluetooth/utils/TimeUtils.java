package com.zallemex.android.bluetooth.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time of now for an ObdResult, day-first and in GMT like AutoLogger's timestamps.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    public static String getDate() {
        return format("dd/MM/yyyy");
    }

    public static String getTime() {
        return format("HH:mm:ss");
    }

    private static String format(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return simpleDateFormat.format(new Date());
    }
}
