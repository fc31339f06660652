/*
 * Describes one opening window for a named weekday and service type, with times kept as strings
 * from JSON. localeDay maps the English day name to the default locale's weekday name.
 * isInBusinessHour compares that name with the calendar's weekday and, on a match, passes the hour
 * and minute to isTimeInBusinessHour. isTimeInBusinessHour parses both stored times and tests the
 * pair against them.
 */
package com.dordario.clickdishes.models.restaurant

import com.google.gson.annotations.SerializedName

import app.util.DateTimeUtil

import java.io.Serializable
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

class BusinessHours : Serializable {
    @SerializedName("Day")
    var day: String? = null

    @SerializedName("EndTime")
    var endTime: String? = null

    @SerializedName("StartTime")
    var startTime: String? = null

    /**
     * Stays 1 unless the JSON supplies a value.
     */
    @SerializedName("ServiceTypeId")
    var serviceTypeId: Int = 1

    val localeDay: String get() {
        val symbols = DateFormatSymbols.getInstance(Locale.getDefault())
        // Day names match in any letter case; a null or unrecognised day gives an empty string.
        return when (day?.lowercase(Locale.US)) {
            "sunday" -> symbols.weekdays[Calendar.SUNDAY]
            "monday" -> symbols.weekdays[Calendar.MONDAY]
            "tuesday" -> symbols.weekdays[Calendar.TUESDAY]
            "wednesday" -> symbols.weekdays[Calendar.WEDNESDAY]
            "thursday" -> symbols.weekdays[Calendar.THURSDAY]
            "friday" -> symbols.weekdays[Calendar.FRIDAY]
            "saturday" -> symbols.weekdays[Calendar.SATURDAY]
            else -> ""
        }
    }

    fun isInBusinessHour(calendar: Calendar): Boolean {
        // Both names are lowercased the same way so only the letters are compared.
        val localeWeekday = localeDay.lowercase(Locale.getDefault())
        val weekday = DateTimeUtil.getWeekdayNameByIndex(calendar[Calendar.DAY_OF_WEEK], Locale.getDefault()).lowercase(Locale.getDefault())

        if (localeWeekday == weekday) {
            val hour = calendar[Calendar.HOUR_OF_DAY]
            val minute = calendar[Calendar.MINUTE]

            return isTimeInBusinessHour(hour, minute)
        }
        return false
    }

    fun isTimeInBusinessHour(hour: Int, minute: Int): Boolean {
        // A missing or blank time means closed.
        if (startTime.isNullOrBlank() || endTime.isNullOrBlank()) {
            return false
        }
        // Start and end parse to (hour, minute) pairs; unparsable times count as closed
        val start = DateTimeUtil.parseTimeOfDay(startTime!!)
        val end = DateTimeUtil.parseTimeOfDay(endTime!!)
        if (start == null || end == null) {
            return false
        }

        // End minute is inclusive. For 9:30–17:15, 9:45 passes the first case, 12:00 the third,
        // 17:15 the fourth, and 17:16 fails. A same-hour window such as 9:10–9:50 needs the second
        // case.
        return when {
            hour == start.first && minute >= start.second && hour < end.first -> true
            hour == start.first && hour == end.first && minute >= start.second && minute <= end.second -> true
            hour > start.first && hour < end.first -> true
            hour == end.first && hour > start.first && minute <= end.second -> true
            else -> false
        }
    }
}
