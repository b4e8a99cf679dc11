/*
 * Truncates a date to midnight of the same day in the JVM default time zone, and returns null for
 * null.
 */
package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当天的开始时间（00:00:00.000）
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so where the day starts depends on the
        // server's settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
