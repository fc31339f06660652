/*
 * Parses date-time strings, mostly ISO 8601, into Joda DateTime values and renders them as
 * locale-dependent dates, times and weekday names. The formatting, validity and countdown methods
 * all go through parseIsoDateTime, which uses the device's default zone and lets parse exceptions
 * reach the caller. Clock-string parsing, the UTC offset and the same-day check stand apart from
 * it, and nothing is shared between calls.
 */
package app.util

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.joda.time.DateTime

class DateTimeUtil {

    companion object {
        /**
         * Now, in milliseconds since the epoch, as a request's timestamp.
         */
        fun timestamp(): Long = System.currentTimeMillis()

        fun formatDate(iso8601DateTime: String, locale: Locale): String {
            val parsedDate = parseIsoDateTime(iso8601DateTime)
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
            return dateFormat.format(parsedDate.toDate())
        }

        fun formatDateTime(iso8601DateTime: String, locale: Locale): String {
            val parsedDate = parseIsoDateTime(iso8601DateTime)
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
            return dateFormat.format(parsedDate.toDate())
        }

        fun formatTime(iso8601DateTime: String, locale: Locale): String {
            // Japanese and Chinese put the AM/PM marker before the hour, and Japanese leaves
            // minutes unpadded, so 14:05 gives the marker then 2時5分; other locales get h:mm a,
            // e.g. 2:05 PM.
            return when {
                locale.language == "ja" -> formatWithPattern(iso8601DateTime, "ah時m分", locale)
                locale.language == "zh" -> formatWithPattern(iso8601DateTime, "ah:mm", locale)
                else -> formatWithPattern(iso8601DateTime, "h:mm a", locale)
            }
        }

        fun parseTimeOfDay(time: String) : Pair<Int, Int>? {
            return try {
                // Hour is the text before the first colon and minute the first two characters
                // after it, so "7:30 PM" yields 7 and 30; a missing colon or a one-digit minute
                // throws and ends in null.
                var (hour, minute) = time.split(":").let {
                    it[0].toInt() to it[1].substring(0, 2).toInt()
                }

                // Convert a 12-hour clock value to 24-hour form.
                if (time.contains("AM", ignoreCase = true)) {
                    // 12 AM is midnight, so "12:05 AM" becomes 0:05; text with neither marker is
                    // taken as 24-hour.
                    if (hour == 12)
                        hour = 0
                } else
                    if (time.contains("PM", ignoreCase = true) && hour in 1..11)
                        hour += 12

                // Out-of-range results such as "25:00" or "9:75" give null rather than rolling
                // over.
                if (hour in 0..23 && minute in 0..59)
                    hour to minute
                else
                    null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun parseTime(time: String): Date {
            // Uses the default lenient SimpleDateFormat and throws ParseException on unparseable
            // text; the result's date part is the epoch day.
            return SimpleDateFormat("HH:mm", Locale.US).parse(time)
        }

        private fun formatWithPattern(iso8601DateTime: String, pattern : String, locale : Locale) : String {
            val parsedDate = parseIsoDateTime(iso8601DateTime)
            val dateFormat = SimpleDateFormat(pattern, locale)
            return dateFormat.format(parsedDate.toDate())
        }

        fun formatShortTime(date: Date): String {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        }

        @Throws(ParseException::class, IllegalArgumentException::class)
        fun isValidDateTime(iso8601DateTime: String): Boolean {
            // True only for instants strictly after now; past times give false and unparseable
            // text throws.
            return parseIsoDateTime(iso8601DateTime).isAfterNow
        }

        fun getWeekdayName(date: Date): String {
            return SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
        }

        fun getWeekdayName(date: Date, locale: Locale): String {
            return SimpleDateFormat("EEEE", locale).format(date)
        }

        @Throws(ParseException::class, IllegalArgumentException::class)
        fun parseIsoDateTime(iso8601DateTime: String): DateTime {
            val currentTimeZone = TimeZone.getDefault()
            return parseDateTime(iso8601DateTime, currentTimeZone)
        }

        @Throws(ParseException::class, IllegalArgumentException::class)
        fun parseDateTime(iso8601DateTime: String, timeZone: TimeZone): DateTime {
            return try {
                // The timeZone argument applies only to the two fallback patterns; strings read
                // here come back in Joda's default zone.
                org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(iso8601DateTime)
            } catch (e: Exception) {
                try {
                    val formatter = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.US)
                    formatter.timeZone = timeZone
                    val date = formatter.parse(iso8601DateTime)
                    org.joda.time.DateTime(date)
                } catch (e2: Exception) {
                    try {
                        val simpleFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US)
                        simpleFormat.timeZone = timeZone
                        val simpleDate = simpleFormat.parse(iso8601DateTime)
                        org.joda.time.DateTime(simpleDate)
                    } catch (e3: Exception) {
                        // Report the failure of the ISO parser, not of the fallbacks
                        throw e
                    }
                }
            }
        }

        fun getUtcOffsetString() : String {
            val timeZone = TimeZone.getDefault()
            val cal = GregorianCalendar.getInstance(timeZone)
            val offsetInMillis = timeZone.getOffset(cal.timeInMillis)

            // Worked example: an offset of -12600000 ms gives 3 hours and abs(-210 % 60) = 30
            // minutes, i.e. "-03:30"; abs on both parts keeps minus signs out of the digits.
            var offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60))
            offset = (if (offsetInMillis >= 0) "+" else "-") + offset
            return offset
        }

        fun now(): DateTime {
            return DateTime.now()
        }

        fun getWeekdayNameByIndex(day: Int, locale: Locale) : String {
            // DateFormatSymbols.weekdays leaves index 0 empty and starts Sunday at 1, so day 1
            // gives Sunday and 7 Saturday; other values return an empty string.
            if (1 > day || 7 < day)
                return ""

            // Sunday - Saturday
            val dfs = DateFormatSymbols.getInstance(locale)
            val weekdays = dfs.weekdays

            // Return full weekday names for the given locale
            return weekdays[day]
        }

        fun millisecondsUntil(iso8601DateTime: String): Long {
            val date = parseIsoDateTime(iso8601DateTime)
            val currentDate = DateTime.now()

            // Negative once the time has passed; parse failures propagate.
            return (date.millis - currentDate.millis)
        }

        fun isSameDay(date1: Date, date2: Date): Boolean {
            // Compares calendar dates in the default zone, so 23:59 and 00:01 of the next day
            // differ despite being two minutes apart.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getDefault()
            val date1Raw = simpleDateFormat.format(date1)
            val date2Raw = simpleDateFormat.format(date2)
            return date1Raw == date2Raw
        }
    }
}
