/*
 * Shows a date and time picker in an AlertDialog and reports the outcome through
 * TimePickerListener. Close calls onCancelled and dismisses. Confirm passes the picked date to
 * onTimeConfirmed, and the dialog closes only if that returns true, so the listener can reject a
 * date and keep the dialog open. Callers set the listener, default date and allowed range before
 * showing it.
 */
package com.dordario.clickdishes.ui.orders.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.bitmaps.ResourceIds
import androidx.appcompat.app.AlertDialog
import com.clickdishescn.clickdishes.R
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimePickerDialog(context: Context) : AlertDialog(context),
    View.OnClickListener {
    private val view: View = LayoutInflater.from(context).inflate(
        R.layout.dialog_date_time_picker,
        null
    )
    private var listener: TimePickerListener? = null
    fun setListener(listener: TimePickerListener) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ddtp_close -> onCancel()
            // With no listener set, Confirm does nothing and the dialog stays open.
            R.id.ddtp_confirm -> listener?.run{
                val picker = view.findViewById<SingleDateAndTimePicker>(ResourceIds.ddtp_picker)
                if (this.onTimeConfirmed(picker.date))
                    dismiss()
            }
        }
    }

    private fun onCancel() {
        listener?.onCancelled()
        dismiss()
    }

    init {
        view.findViewById<ImageView>(ResourceIds.ddtp_close).setOnClickListener(this)
        view.findViewById<TextView>(ResourceIds.ddtp_confirm).setOnClickListener(this)
        val picker = view.findViewById<SingleDateAndTimePicker>(ResourceIds.ddtp_picker)
        // Forces 24-hour time with no AM/PM column.
        picker.setIsAmPm(false)

        val locale = Locale.getDefault()
        // Only Japanese locales get the custom day format; other locales keep the picker's own.
        if (locale.language == "ja") {
            picker.setDayFormatter(
                SimpleDateFormat(
                    "M月d日 E曜日",
                    Locale.getDefault()
                )
            )
        }
        setView(view)
        // Back press and outside taps no longer close the dialog, so only Close or an accepted
        // Confirm ends it.
        setCancelable(false)
        setOnCancelListener { onCancel() }
    }

    interface TimePickerListener {
        /**
         * Returning false keeps the dialog open.
         */
        fun onTimeConfirmed(date: Date): Boolean
        fun onCancelled()
    }

    fun setDefaultDate(date: Date) {
        view.findViewById<SingleDateAndTimePicker>(ResourceIds.ddtp_picker).setDefaultDate(date)
    }

    fun setDateRange(startDate: Date,endDate: Date){
        // Both bounds go on the same picker view that onClick reads the date from.
        view.findViewById<SingleDateAndTimePicker>(ResourceIds.ddtp_picker).setMinDate(startDate)
        view.findViewById<SingleDateAndTimePicker>(ResourceIds.ddtp_picker).setMaxDate(endDate)
    }
}
