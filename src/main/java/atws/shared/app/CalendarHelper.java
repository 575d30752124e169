/*
 * Decides whether the current moment falls on a weekend in UTC, with a test switch that inverts
 * the answer; the calendar is created lazily and then reused.
 */
package atws.shared.app;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class CalendarHelper {
    public static Calendar s_calendar = null;
    public static boolean s_testWeekend = false;

    public static boolean isWeekendOrOverride() {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // XOR flips the result when s_testWeekend is set: on a Saturday with the override on, this
        // returns false.
        return s_testWeekend ^ (dayOfTheWeek == Calendar.SATURDAY || dayOfTheWeek == Calendar.SUNDAY);
    }

    public static Calendar getCalendar() {
        if (s_calendar == null) {
            s_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return s_calendar;
    }

    public static boolean toggleWeekendOverride() {
        return s_testWeekend = !s_testWeekend;
    }
}
