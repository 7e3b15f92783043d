/*
 * Formats millisecond counts as clock strings with three shared formatters, which are created on
 * first use. All three use UTC, so a duration prints as elapsed time with no local zone offset
 * added.
 */
package com.ixrora.video360editor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtilsTime {
    private static TimeZone timeZone;
    private static SimpleDateFormat minuteSecondsFormat;
    private static SimpleDateFormat minuteDeciSecondsFormat;
    private static SimpleDateFormat hourMinuteSecondsMillisFormat;
    private static boolean init = false;

    public static void init() {
        timeZone = TimeZone.getTimeZone("UTC");
        minuteSecondsFormat = new SimpleDateFormat("mm:ss");
        minuteDeciSecondsFormat = new SimpleDateFormat("mm:ss.S");
        hourMinuteSecondsMillisFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        minuteSecondsFormat.setTimeZone(timeZone);
        minuteDeciSecondsFormat.setTimeZone(timeZone);
        hourMinuteSecondsMillisFormat.setTimeZone(timeZone);
        init = true;
    }

    /**
     * mm is minute-of-hour, so 61 minutes prints as "01:00".
     */
    public static String getTimeIn_MM_SS_Format(int ms){
        if (!init) {
            init();
        }
        return minuteSecondsFormat.format(new Date(ms));
    }

    public static String getTimeIn_MM_SS_S_Format(int ms){
        if (!init) {
            init();
        }
        // Keeps whole seconds and puts the tenths in the millisecond field, which "S" prints
        // unpadded: 12345 becomes 12003 and prints "00:12.3".
        return minuteDeciSecondsFormat.format(new Date(ms / 1000 * 1000 + ms % 1000 / 100));
    }

    public static String getTimeIn_HH_MM_SS_SSS_Format(int ms){
        if (!init) {
            init();
        }
        return hourMinuteSecondsMillisFormat.format(new Date(ms));
    }
}
