/*
 * Truncates a date to midnight of its day in the JVM's default time zone.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * @return 当天的 00:00:00.000
     */
    public static Date getDayStartTime(Date date) {
        // Example: 14:30:15.250 becomes 00:00:00.000 of the same calendar day; the default zone
        // decides which day that is.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
