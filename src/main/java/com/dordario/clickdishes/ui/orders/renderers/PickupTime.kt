/*
 * Holds the pickup time chosen for an order and checks candidate times against the restaurant's
 * business hours of service type 1. setBusinessHours must run first: with an empty array no time
 * is accepted, and isPickupAvailableSoon returns false. findLatestPickupTime sets the upper bound
 * that isWithinBusinessHours and isPickupValid apply, and until it runs that bound is skipped.
 * trySetPickupTime stores an accepted time and posts an OrderTimeEvent on the bus. The single
 * calendar field is reused by every hours check, so calls on one instance should not overlap.
 */
package com.dordario.clickdishes.ui.orders.renderers

import app.events.BusProvider
import app.events.OrderTimeEvent
import app.util.DateTimeUtil
import com.dordario.clickdishes.models.restaurant.BusinessHours
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class PickupTime(
    val orderId: Int,
    val isHost: Boolean,
    val estimation: IntArray
) {

    /**
     * Writes the pickup time in UTC with a literal Z suffix; getFormattedTime uses it.
     */
    private val timeFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Shows month, day, an AM/PM marker and the time in Chinese wording, in the device's time
     * zone.
     */
    private val displayFormat: SimpleDateFormat =
        SimpleDateFormat("M月d日 ah:mm", Locale.CHINA).apply {
            timeZone = TimeZone.getDefault()
        }

    private val calendar: Calendar = GregorianCalendar()

    val date: Date? get() = pickupTime?.time

    val time: String get() = getDisplayTime()

    var isTimeSelected: Boolean = false
    var pickupNote: String = ""

    var pickupTime: Calendar? = null
        private set

    fun getSelectedPickupTime(): Calendar? = pickupTime

    /**
     * Holds epoch millis from findLatestPickupTime. -1 means not yet computed, and both checks
     * treat any value not above 0 as no limit.
     */
    private var latestTime: Long = -1

    private fun isWithinBusinessHours(date: Date): Boolean {
        // Rule 1: Date must be at least 30 minutes in the future
        val minTime = System.currentTimeMillis() + 1800000L
        if (date.time < minTime) {
            return false
        }

        // Rule 1b: Cannot be later than the latest closing time within the next 2 days
        if (latestTime > 0 && date.time > latestTime) {
            return false
        }

        calendar.time = date
        // One type-1 entry whose hours contain the date is enough.
        for (businessHour in businessHours) {
            if (businessHour.serviceTypeId == 1 && businessHour.isInBusinessHour(calendar)) {
                return true
            }
        }

        return false
    }

    private var businessHours: Array<BusinessHours> = emptyArray()

    fun setBusinessHours(hours: Array<BusinessHours>) {
        businessHours = hours
    }

    fun getDisplayTime(): String {
        return pickupTime?.let {
            displayFormat.format(Date(it.timeInMillis))
        } ?: ""
    }

    /**
     * Finds the latest closing time among the business hours of type 1 on the
     * furthest day, starting two days ahead and going back to today, that has any,
     * and keeps it as the latest allowed time. Falls back to 11:59 PM when none is found.
     */
    fun findLatestPickupTime(): Date {
        // Starts 48 hours ahead and steps back one day at a time, over at most three days. It
        // stops on the first day with a type-1 entry that has an end time and whose localeDay
        // matches, ignoring case, the name DateTimeUtil gives for that day's DAY_OF_WEEK.
        val now = Calendar.getInstance()
        // extend to 48
        now.timeInMillis = System.currentTimeMillis() + 48 * 60 * 60 * 1000L

        val list = mutableListOf<BusinessHours>()

        for (i in 2 downTo 0) {
            for (businessHour in businessHours) {
                if (businessHour.serviceTypeId == 1) {
                    if (businessHour.localeDay.lowercase(Locale.getDefault()) ==
                        DateTimeUtil.getWeekdayNameByIndex(
                                now[Calendar.DAY_OF_WEEK],
                                Locale.getDefault()
                            ).lowercase(Locale.getDefault())
                        && !businessHour.endTime.isNullOrBlank()) {
                        list.add(businessHour)
                    }
                }
            }

            if (list.isNotEmpty()) {
                break
            }

            now.timeInMillis -= 24 * 60 * 60 * 1000L
        }

        var latestEndTimeOfDay: Pair<Int, Int> = Pair(-1, -1)
        if (list.isNotEmpty()) {
            for (businessHour in list) {
                val endTimeOfDay = DateTimeUtil.parseTimeOfDay(businessHour.endTime!!)
                // Keeps the latest hour and minute. For ends 21:30 and 22:00 the result is 22:00.
                // An end time that does not parse is skipped.
                if (endTimeOfDay != null && (
                        endTimeOfDay.first > latestEndTimeOfDay.first
                            || (endTimeOfDay.first == latestEndTimeOfDay.first
                            && endTimeOfDay.second >= latestEndTimeOfDay.second))) {
                    latestEndTimeOfDay = endTimeOfDay
                }
            }
        }

        // Default fallback: 11:59 PM
        if (latestEndTimeOfDay.first == -1 && latestEndTimeOfDay.second == -1) {
            latestEndTimeOfDay = Pair(23, 59)
        }

        // Only the hour and minute are replaced, so the chosen day keeps the current seconds and
        // milliseconds.
        now[Calendar.HOUR_OF_DAY] = latestEndTimeOfDay.first
        now[Calendar.MINUTE] = latestEndTimeOfDay.second
        latestTime = now.timeInMillis

        return Date(latestTime)
    }

    /**
     * True only if some type-1 entry is open now and some type-1 entry, possibly a different one,
     * is open 2280000 ms later.
     */
    fun isPickupAvailableSoon(): Boolean {
        val currentTime = System.currentTimeMillis()
        var currentAvailable = false
        calendar.timeInMillis = currentTime
        for (businessHour in businessHours) {
            if (businessHour.serviceTypeId == 1 && businessHour.isInBusinessHour(calendar)) {
                currentAvailable = true
                break
            }
        }

        if (currentAvailable) {
            calendar.timeInMillis = currentTime + 2280000L
            for (businessHour in businessHours) {
                if (businessHour.serviceTypeId == 1 && businessHour.isInBusinessHour(calendar)) {
                    return true
                }
            }
        }

        return false
    }

    fun trySetPickupTime(date: Date): Boolean {
        if (isWithinBusinessHours(date)) {
            // Copies the date into a new Calendar, so later changes to the shared calendar field
            // do not affect the stored time.
            pickupTime = Calendar.getInstance().apply { time = date }
            BusProvider.bus.post(OrderTimeEvent(this))
            return true
        }
        return false
    }

    fun getFormattedTime(): String {
        return pickupTime?.let {
            timeFormat.format(Date(it.timeInMillis))
        } ?: ""
    }

    /**
     * Repeats the time bounds of isWithinBusinessHours against the stored time but skips the
     * business-hours check. A stored time can therefore fail later, once the clock moves within 30
     * minutes of it.
     */
    fun isPickupValid(): Boolean {
        val pickup = pickupTime ?: return false

        // Rule 1: Pickup must be at least 30 minutes in the future
        val minTime = System.currentTimeMillis() + 1800000L
        if (pickup.timeInMillis < minTime) {
            return false
        }

        // Rule 2: Cannot be later than the latest closing time within the next 2 days
        if (latestTime > 0 && pickup.timeInMillis > latestTime) {
            return false
        }

        return true
    }

}
