// Stand-in for the date and time picker library (com.github.florent37.singledateandtimepicker),
// which no registry serves: wheels of Android NumberPickers for the day, hour, minute and, in
// 12-hour form, AM/PM. The date it gives is kept between the minimum and maximum dates.
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SingleDateAndTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val dayPicker = NumberPicker(context)
    private val hourPicker = NumberPicker(context)
    private val minutePicker = NumberPicker(context)
    private val amPmPicker = NumberPicker(context)
    private var isAmPm = !DateFormat.is24HourFormat(context)
    private var dayFormatter = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private var minDate: Date? = null
    private var maxDate: Date? = null
    // The day shown first on the day wheel, at midnight.
    private var firstDay = Calendar.getInstance()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        for (picker in listOf(dayPicker, hourPicker, minutePicker, amPmPicker)) {
            picker.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            addView(picker)
        }
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.setFormatter { String.format(Locale.getDefault(), "%02d", it) }
        amPmPicker.minValue = 0
        amPmPicker.maxValue = 1
        amPmPicker.displayedValues = DateFormatSymbols.getInstance().amPmStrings
        show(Date())
    }

    /** The chosen day and time, raised to the minimum date or lowered to the maximum one. */
    val date: Date
        get() {
            val chosen = firstDay.clone() as Calendar
            chosen.add(Calendar.DAY_OF_YEAR, dayPicker.value)
            val hour = if (isAmPm) hourPicker.value % 12 + 12 * amPmPicker.value else hourPicker.value
            chosen.set(Calendar.HOUR_OF_DAY, hour)
            chosen.set(Calendar.MINUTE, minutePicker.value)
            return withinRange(chosen.time)
        }

    fun setIsAmPm(isAmPm: Boolean) = keepingDate { this.isAmPm = isAmPm }

    fun setDayFormatter(dayFormatter: SimpleDateFormat) = keepingDate { this.dayFormatter = dayFormatter }

    fun setDefaultDate(date: Date) = show(date)

    fun setMinDate(minDate: Date) = keepingDate { this.minDate = minDate }

    fun setMaxDate(maxDate: Date) = keepingDate { this.maxDate = maxDate }

    /** Shows the same date again after the change, as far as the new settings allow. */
    private inline fun keepingDate(change: () -> Unit) {
        val shown = date
        change()
        show(shown)
    }

    private fun withinRange(date: Date): Date {
        val min = minDate
        val max = maxDate
        return when {
            min != null && date.before(min) -> min
            max != null && date.after(max) -> max
            else -> date
        }
    }

    private fun startOfDay(date: Date) = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** Lists the days from the minimum date (or the shown one) to the maximum (or 30 days on). */
    private fun show(date: Date) {
        val shown = withinRange(date)
        firstDay = startOfDay(minDate ?: shown)
        val lastDay = startOfDay(maxDate ?: shown)
        if (maxDate == null) lastDay.add(Calendar.DAY_OF_YEAR, DAYS_WITHOUT_MAX)
        val shownDay = startOfDay(shown)
        val labels = ArrayList<String>()
        var shownIndex = 0
        val day = firstDay.clone() as Calendar
        do {
            if (day == shownDay) shownIndex = labels.size
            labels.add(dayFormatter.format(day.time))
            day.add(Calendar.DAY_OF_YEAR, 1)
        } while (!day.after(lastDay))
        dayPicker.displayedValues = null
        dayPicker.minValue = 0
        dayPicker.maxValue = labels.size - 1
        dayPicker.displayedValues = labels.toTypedArray()
        dayPicker.value = shownIndex

        val calendar = Calendar.getInstance().apply { time = shown }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        if (isAmPm) {
            hourPicker.minValue = 1
            hourPicker.maxValue = 12
            hourPicker.value = if (hour % 12 == 0) 12 else hour % 12
            amPmPicker.value = hour / 12
        } else {
            hourPicker.minValue = 0
            hourPicker.maxValue = 23
            hourPicker.value = hour
        }
        amPmPicker.visibility = if (isAmPm) VISIBLE else GONE
        minutePicker.value = calendar.get(Calendar.MINUTE)
    }

    private companion object {
        const val DAYS_WITHOUT_MAX = 30
    }
}
