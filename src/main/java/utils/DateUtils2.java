/*
 * Shared date and time helpers for formatting and parsing. Most formats are static instances
 * created once; the three that use the app locale (time, month-day-year and time zone) are built
 * lazily in synchronized getters, and the newXxxFormat methods return a fresh instance per call.
 * withTimestamp, formatShortDateTime and formatTimeMillis build their strings by hand from
 * Calendar fields, zero-padded through NumberUtils.pad. timeZoneOffsetHours is fixed once in the
 * static initializer from the default time zone.
 */
package utils;

import app.locale.LanguageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtils2 {

    /**
     * Whole hours only: the raw offset in milliseconds is divided by 3600000 with integer
     * division, so a +5:30 zone (19800000 ms) gives 5 and a -3:30 zone gives -3. The raw offset
     * leaves out daylight saving.
     */
    public static final int timeZoneOffsetHours;
    public static SimpleDateFormat timeZoneFormat;
    /**
     * Same pattern as newTimestampFormat, formatDate and parseDate: four-digit year, two-digit
     * month and day, a dash, then 24-hour time with colons.
     */
    public static final SimpleDateFormat compactTimestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    /**
     * Style 3 is DateFormat.SHORT for both the date and the time, in the default locale.
     */
    public static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(3, 3);
    public static final DateFormat DATE_TIME_FORMAT = dateTimeFormat;
    public static final DateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    public static final DateFormat timeOfDayFormat = new SimpleDateFormat("HH:mm:ss");
    public static final DateFormat timeLocaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public static final DateFormat shortDateFormat = new SimpleDateFormat("M/d/yy");
    public static final DateFormat SHORT_DATE_FORMAT = shortDateFormat;
    public static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static final DateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yy");
    public static final DateFormat dayMonthTimeFormat = new SimpleDateFormat("dd MMM HH:mm");
    public static final DateFormat dayMonthYearTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    public static final DateFormat monthFormat = new SimpleDateFormat("MMM");
    public static final DateFormat dayFormat = new SimpleDateFormat("dd");
    public static final DateFormat yearFormat = new SimpleDateFormat("yyyy");

    public static SimpleDateFormat timeFormat;
    public static SimpleDateFormat monthDayYearFormat;

    /**
     * Appends prefix, year, then month, day, hour, minute and second, each padded to two digits,
     * then suffix. Calendar field 2 is the zero-based month, hence +1, and field 11 is the 24-hour
     * hour. The extra 14 in the capacity covers the fourteen digits; a time of 9:05:07 contributes
     * 090507.
     */
    public static String withTimestamp(String prefix, String suffix) {
        Calendar calendar = Calendar.getInstance();
        return (new StringBuffer(prefix.length() + suffix.length() + 14)).append(prefix).append(calendar.get(1)).append(NumberUtils.pad(calendar.get(2) + 1, 2)).append(NumberUtils.pad(calendar.get(5), 2)).append(NumberUtils.pad(calendar.get(11), 2)).append(NumberUtils.pad(calendar.get(12), 2)).append(NumberUtils.pad(calendar.get(13), 2)).append(suffix).toString();
    }

    public static String formatDateTime(long time) {
        return dateTimeFormat.format(new Date(time));
    }

    /** The time in milliseconds as a short date and time (dateTimeFormat). */
    public static String dateTimeShortFormat(long time) {
        return formatDateTime(time);
    }

    public static SimpleDateFormat newTimestampFormat() {
        return new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * DateFormat.format(Object) takes a Number as milliseconds since the epoch, which is how the
     * Long is read.
     */
    public static String formatTimestamp(Long miliseconds) {
        return compactTimestampFormat.format(miliseconds);
    }

    public static String formatTimestamp(Date date) {
        return compactTimestampFormat.format(date);
    }

    /** The date in the timestamp form (yyyyMMdd-HH:mm:ss) that parseDate reads. */
    public static String formatDate(Date date) {
        return newTimestampFormat().format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        return newTimestampFormat().parse(date);
    }

    public static SimpleDateFormat newTimeMillisFormat() {
        return new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
    }

    /**
     * Writes yyMMdd HH:mm:ss. The given calendar is overwritten with time and supplies the time
     * zone. The year is padded and then cut to its last two digits; a year of fewer than three
     * digits is kept whole.
     */
    public static String formatShortDateTime(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder(20);
        String year = NumberUtils.pad(calendar.get(1), 2);
        sb.append(year, year.length() > 2 ? year.length() - 2 : 0, year.length());
        sb.append(NumberUtils.pad(calendar.get(2) + 1, 2));
        sb.append(NumberUtils.pad(calendar.get(5), 2));
        sb.append(' ');
        appendTime(calendar, sb, false);
        return sb.toString();
    }

    /**
     * Gives HH:mm:ss:SSS, with a colon before the milliseconds, the same layout as
     * newTimeMillisFormat.
     */
    public static String formatTimeMillis(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder();
        appendTime(calendar, sb, true);
        return sb.toString();
    }

    /**
     * Built with the app locale on the first call and then returned as is, so a later locale
     * change does not rebuild it; the other two lazy getters behave the same way.
     */
    public static synchronized SimpleDateFormat getTimeFormat() {
        if (timeFormat == null)
            timeFormat = new SimpleDateFormat("HH:mm:ss", LanguageManager.getAppLocale());
        return timeFormat;
    }

    public static synchronized SimpleDateFormat getMonthDayYearFormat() {
        if (monthDayYearFormat == null) {
            monthDayYearFormat = new SimpleDateFormat("MMM dd, yyyy", LanguageManager.getAppLocale());
        }
        return monthDayYearFormat;
    }

    /**
     * A parse failure comes out as the checked ParseException thrown unchecked through
     * sneakyThrow, so callers need not declare it but can still catch it as Exception. The throw
     * keyword lets the method end without a return, since sneakyThrow always throws.
     */
    public static Date parseTimestamp(String date) {
        try {
            return compactTimestampFormat.parse(date);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static synchronized SimpleDateFormat getTimeZoneFormat() {
        if (timeZoneFormat == null)
            timeZoneFormat = new SimpleDateFormat("HH:mm:ss z", LanguageManager.getAppLocale());
        return timeZoneFormat;
    }

    public static SimpleDateFormat newTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * Calendar fields 11, 12, 13 and 14 are hour of day, minute, second and millisecond. With
     * millis the result gets a colon and three-digit milliseconds, so 7 ms becomes ":007".
     */
    public static void appendTime(Calendar calendar, StringBuilder sb, boolean millis) {
        sb.append(NumberUtils.pad(calendar.get(11), 2));
        sb.append(':');
        sb.append(NumberUtils.pad(calendar.get(12), 2));
        sb.append(':');
        sb.append(NumberUtils.pad(calendar.get(13), 2));
        if (millis) {
            sb.append(':');
            sb.append(NumberUtils.pad(calendar.get(14), 3));
        }
    }

    public static int getTimeZoneOffset() {
        return timeZoneOffsetHours;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged while the
        // signature only promises a RuntimeException.
        throw (T) thrown;
    }

    static {
        timeZoneOffsetHours = Calendar.getInstance().getTimeZone().getRawOffset() / 3600000;
    }
}
