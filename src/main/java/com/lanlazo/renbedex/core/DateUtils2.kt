package com.lanlazo.renbedex.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils2 {
    @JvmStatic
    fun utcDateFormat(format: String): SimpleDateFormat = SimpleDateFormat(format, Locale.getDefault()).apply {
        timeZone = utcTimeZone()
    }

    @JvmStatic
    fun utcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")

    @JvmStatic
    fun utcCalendar(): Calendar = Calendar.getInstance(utcTimeZone())

    @JvmStatic
    fun utcCalendarAt(timeMillis: Long): Calendar = utcCalendar().apply { this.timeInMillis = timeMillis }

    /**
     * @return a [Long] representing the number of milliseconds set by [timeString] in UTC,
     * or, if unsuccessful, the current UTC time when [currentTimeOnFailure] is set and
     * [Long.MIN_VALUE] otherwise.
     */
    @JvmStatic
    fun parseTime(
        timeString: String?,
        format: String,
        currentTimeOnFailure: Boolean = true,
        addOneHundredYearsInFuture: Boolean = false
    ): Long {
        if (!timeString.isNullOrBlank()) {
            try {
                var date: Date? = utcDateFormat(format).parse(timeString)
                if (date != null) {
                    // For correcting relative dates (e.g. '6/27/54' with 54 likely understood to mean '54 AD', when really '54' as a year is much to far into the future to be acceptable.
                    if (addOneHundredYearsInFuture && date.after(utcCalendar().time)) {
                        val calendar = utcCalendarAt(date.time).apply {
                            add(Calendar.YEAR, -100)
                        }
                        date = calendar.time
                    }
                    // If, by some chance, date is still null, skip this and fall back to the failure result
                    if (date != null) {
                        return date.time
                    }
                }
                // Reached when parse returns null. It gives the same result as the catch and blank
                // paths below.
                return if (currentTimeOnFailure) utcCalendar().timeInMillis else Long.MIN_VALUE
            }
            catch (e: Exception) {
                // This could have been thrown from parsing or creation of the date.
                if (!currentTimeOnFailure) {
                    return Long.MIN_VALUE
                }
            }
        } else if (!currentTimeOnFailure) {
            return Long.MIN_VALUE
        }
        // Otherwise, return current time
        return utcCalendar().timeInMillis
    }

    /**
     * @return a [String] expression of the date described by [timeInMillis] in UTC,
     * formatted with [outputFormat].
     */
    @JvmStatic
    fun formatTime(timeInMillis: Long, outputFormat: String): String =
        formatTimeOrCurrent(timeInMillis, outputFormat, false)

    /**
     * @return a [String] expression of the date described by [timeInMillis] in UTC, formatted with [format].
     * For [Long.MIN_VALUE] the current UTC time is formatted if [currentTimeIfUnset] is set, else "" is returned.
     */
    fun formatTimeOrCurrent(timeInMillis: Long, format: String, currentTimeIfUnset: Boolean): String = try {
        when {
            // Long.MIN_VALUE is the failure marker from parseTime, so a real time with that value
            // cannot be formatted.
            timeInMillis != Long.MIN_VALUE -> utcDateFormat(format).format(Date(timeInMillis))
            !currentTimeIfUnset -> ""
            else -> utcDateFormat(format).format(Date(utcCalendar().timeInMillis))
        }
    } catch (e: Exception) {
        // An invalid pattern or other formatting error yields "" rather than throwing.
        Log.e("DateUtils", "Failed to format date", e)
        ""
    }

    /**
     * @return a [String] expression of the date described by [dateString] in UTC,
     * formatted with [outputFormat].
     */
    @JvmStatic
    fun reformatDate(
        dateString: String?,
        format: String,
        outputFormat: String,
        currentTimeOnFailure: Boolean = false,
        addOneHundredYearsInFuture: Boolean = false
    ): String {
        // If currentTimeOnFailure is set, parseTime already substitutes the current time.
        // Otherwise a failure reaches the formatter as Long.MIN_VALUE and becomes "".
        val timeInMillis = parseTime(dateString, format, currentTimeOnFailure, addOneHundredYearsInFuture)
        return formatTimeOrCurrent(timeInMillis, outputFormat, false)
    }
}
