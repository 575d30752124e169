/*
 * Helpers for parsing and formatting times and durations. parseDateInto reads a fixed-position
 * timestamp string as GMT, and toLocalCalendar then shifts it into the default zone.
 * formatTimeOfDay and formatDateTime build zero-padded HH:mm:ss text from that calendar through
 * appendTimeComponent. formatDuration reports only the largest whole unit as localized text.
 * convertTimeZone re-expresses a time of day from a named zone in the system zone, using today's
 * date.
 */
package utils;

import app.locale.LanguageManager;
import app.resources.StringIds;
import resources.StringResources;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Shared time-format helpers.
 */
public abstract class TimeFormatUtils {

    public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

    /**
     * Captured once when the class loads, so later changes to the default zone are not picked up
     * here.
     */
    public static final TimeZone defaultZone = TimeZone.getDefault();

    public static final DateTimeFormatter compactDateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static final DateTimeFormatter shortDateTimeFormat =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
    public static final DateTimeFormatter shortDateFormat =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
    public static final SimpleDateFormat dayMonthFormat =
        new SimpleDateFormat("EEE. MMM d");

    public static void appendTimeComponent(int timePart, StringBuffer output, boolean addColon) {
        // Pads single-digit values with a leading zero, so 7 becomes "07" and 12 stays "12".
        if (timePart < 10) {
            output.append("0");
        }
        output.append(timePart);
        if (addColon) {
            output.append(":");
        }
    }

    public static String formatDuration(long timeMs) {
        // English uses its own string ids, and every other language shares the generic ones.
        boolean isEn = LanguageManager.getCurrentLanguageCode().equals("en");
        long days = TimeUnit.MILLISECONDS.toDays(timeMs);
        // Only the largest non-zero unit is reported, and it is truncated. For example, 90,000,000
        // ms is 25 hours, which is 1 whole day, so only the day string is returned.
        if (days > 0)
            return StringResources.getString(isEn ? StringIds.durationDaysEn : StringIds.durationDays, days);
        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        if (hours > 0)
            return StringResources.getString(isEn ? StringIds.durationHoursEn : StringIds.durationHours, hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        if (minutes > 0)
            return StringResources.getString(isEn ? StringIds.durationMinutesEn : StringIds.durationMinutes, minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs);
        if (seconds > 0)
            return StringResources.getString(isEn ? StringIds.durationSecondsEn : StringIds.durationSeconds, seconds);
        // Input below one second, including zero or negative input, returns null.
        return null;
    }

    public static int digitAt(String value, int index) {
        // Character.digit returns -1 for a character that is not a decimal digit.
        return Character.digit(value.charAt(index), 10);
    }

    public static int hoursPart(long timeMs) {
        // Counts total whole hours without wrapping at 24, so 90,000,000 ms gives 25. Negative
        // input is clamped to 0.
        return Math.max(0, (int) (timeMs / 3600000L));
    }

    public static int minutesPart(long timeMs) {
        // Gives the minutes within the hour. For example, 3,725,000 ms is 3725 s, 3725 % 3600 is
        // 125, and 125 / 60 is 2.
        return Math.max(0, (int) (timeMs / 1000L % 3600L / 60L));
    }

    public static Date parseDate(String date) {
        Calendar c = Calendar.getInstance();
        return parseDateInto(date, c);
    }

    public static Date parseDateInto(String date, Calendar c) {
        c.setTimeZone(gmtZone);
        // Reads fixed positions: year at 0-3, month at 4-5, day at 6-7, hour at 9-10, minute at
        // 12-13 and second at 15-16. Indexes 8, 11 and 14 are never read, and a string shorter
        // than 17 characters throws StringIndexOutOfBoundsException.
        int year = digitAt(date, 0) * 1000 + digitAt(date, 1) * 100 + digitAt(date, 2) * 10 + digitAt(date, 3);
        int month = digitAt(date, 4) * 10 + digitAt(date, 5);
        int day = digitAt(date, 6) * 10 + digitAt(date, 7);
        int hour = digitAt(date, 9) * 10 + digitAt(date, 10);
        int minute = digitAt(date, 12) * 10 + digitAt(date, 13);
        int second = digitAt(date, 15) * 10 + digitAt(date, 16);
        c.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 01 is stored as 0.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // Clears the milliseconds left over from the calendar's previous time, so the result is
        // exact to the second.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static int secondsPart(long timeMs) {
        // Gives the seconds within the minute. For example, 3,725,000 ms is 3725 s, 3725 % 3600 is
        // 125, and 125 % 60 is 5.
        return Math.max(0, (int) (timeMs / 1000L % 3600L % 60L));
    }

    public static Calendar toLocalCalendar(String date, Calendar c) {
        Date d = parseDateInto(date, c);
        // Changing the zone and then setting the same instant again makes the fields read in the
        // default zone instead of GMT.
        c.setTimeZone(defaultZone);
        c.setTime(d);
        return c;
    }

    public static String formatTimeOfDay(String date, Calendar calendar) {
        Calendar c = toLocalCalendar(date, calendar);
        StringBuffer strBuf = new StringBuffer();
        appendTimeComponent(c.get(Calendar.HOUR_OF_DAY), strBuf, true);
        appendTimeComponent(c.get(Calendar.MINUTE), strBuf, true);
        appendTimeComponent(c.get(Calendar.SECOND), strBuf, false);
        return strBuf.toString();
    }

    public static String formatDateTime(String date, Calendar calendar) {
        Calendar c = toLocalCalendar(date, calendar);
        StringBuffer strBuf = new StringBuffer();
        // toLocalCalendar returns the same object it was given, so calendar and c are one instance
        // and the month and day are already in the default zone.
        strBuf.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getAppLocale()));
        strBuf.append(" ");
        strBuf.append(calendar.get(Calendar.DAY_OF_MONTH));
        strBuf.append(" ");
        appendTimeComponent(c.get(Calendar.HOUR_OF_DAY), strBuf, true);
        appendTimeComponent(c.get(Calendar.MINUTE), strBuf, true);
        appendTimeComponent(c.get(Calendar.SECOND), strBuf, false);
        return strBuf.toString();
    }

    public static String convertTimeZone(String sourceTime, String sourceZoneId, String inputFormat, String outputFormat) {
        LocalTime time = LocalTime.parse(sourceTime, DateTimeFormatter.ofPattern(inputFormat));
        // Attaches today's date to the parsed time, so the offset applied is the source zone's
        // offset for today. The converted result can fall on a different day, which shows only if
        // outputFormat has date fields.
        LocalDate date = LocalDate.now();
        LocalDateTime sourceDateTime = LocalDateTime.of(date, time);
        ZonedDateTime sourceZoned = sourceDateTime.atZone(ZoneId.of(sourceZoneId));
        ZonedDateTime localZoned = sourceZoned.withZoneSameInstant(ZoneId.systemDefault());
        return localZoned.format(DateTimeFormatter.ofPattern(outputFormat));
    }
}
