/*
 * Renders one pickup-time row of an order, letting the host choose between ASAP and a scheduled
 * time, while a guest only sees the pickup note. The PickupTime content is shared state. Button
 * clicks flip its isTimeSelected flag, and the date picker writes the chosen time into it through
 * trySetPickupTime. updateButtons then redraws the selected state and the info text from it.
 * Choosing ASAP posts an OrderTimeEvent on the bus at once, while choosing Schedule opens the
 * picker instead; cancelling the picker with no time stored falls back to ASAP by clicking that
 * button.
 */
package com.dordario.clickdishes.ui.orders.renderers

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.bitmaps.ResourceIds
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.OrderTimeEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.orders.dialog.DateTimePickerDialog
import com.pedrogomez.renderers.Renderer
import java.util.Date

class ScheduleTimeRenderer : Renderer<PickupTime>() {
    /**
     * Created on the first Schedule tap and then reused, so its listener is attached only once per
     * renderer.
     */
    private lateinit var timePickerDialog: DateTimePickerDialog

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_schedule_time, parent, false)
    }

    override fun hookListeners(root: View?) {
        root?.apply {
            findViewById<TextView>(ResourceIds.asap_button)?.setOnClickListener {
                // Clearing the flag before redrawing sends updateButtons down the estimation
                // branch; the event carries the whole content object.
                content.isTimeSelected = false
                updateButtons(root)
                BusProvider.bus.post(OrderTimeEvent(content))
            }
        }
        root?.apply {
            findViewById<TextView>(ResourceIds.schedule_button)?.setOnClickListener {
                content.isTimeSelected = true
                updateButtons(root)
                // The flag is set before the picker opens; if the user cancels without a stored
                // time, onCancelled resets it through the ASAP button.
                showDateTimePicker()
            }
        }
    }

    override fun render(payloads: MutableList<Any>?) {
        // For a guest's order, both buttons are hidden and only the pickup note shows.
        // A blank note gives empty text rather than the formatted string.
        if (content.isHost) {
            rootView.findViewById<TextView>(ResourceIds.asap_button).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ResourceIds.schedule_button).visibility = View.VISIBLE
            // Visibility of the info line for the host is decided inside updateButtons from the
            // current flag.
            updateButtons(rootView)
        } else {
            rootView.findViewById<TextView>(ResourceIds.asap_button).visibility = View.GONE
            rootView.findViewById<TextView>(ResourceIds.schedule_button).visibility = View.GONE
            rootView.findViewById<TextView>(ResourceIds.schedule_pickup_info).text =
                if (content.pickupNote.isBlank()) {
                    ""
                } else {
                    context.getString(R.string.guest_pickup_time_text, content.pickupNote)
                }
        }
    }

    /**
     * Scheduled mode always shows the info line, left empty until a pickup time is stored; ASAP
     * mode shows the estimation text or hides the line when that text is blank.
     */
    private fun updateButtons(root: View?) {
        if (content.isTimeSelected) {
            root?.findViewById<TextView>(ResourceIds.asap_button)?.isSelected = false
            root?.findViewById<TextView>(ResourceIds.schedule_button)?.isSelected = true
            root?.findViewById<TextView>(ResourceIds.schedule_pickup_info)?.visibility = View.VISIBLE
            root?.findViewById<TextView>(ResourceIds.schedule_pickup_info)?.text =
                if (content.getSelectedPickupTime() == null) {
                    ""
                } else {
                    context.getString(R.string.pickup_time_text, content.getDisplayTime())
                }
        } else {
            root?.findViewById<TextView>(ResourceIds.asap_button)?.isSelected = true
            root?.findViewById<TextView>(ResourceIds.schedule_button)?.isSelected = false

            val estimationText = getEstimationText()
            if (estimationText.isNotBlank()) {
                root?.findViewById<TextView>(ResourceIds.schedule_pickup_info)?.visibility = View.VISIBLE
                root?.findViewById<TextView>(ResourceIds.schedule_pickup_info)?.text = estimationText
            } else {
                root?.findViewById<TextView>(ResourceIds.schedule_pickup_info)?.visibility = View.GONE
            }
        }
    }

    private fun getEstimationText(): String {
        // The restaurant's estimation wins. content.estimation is used only when there is no
        // restaurant or it has no estimation.
        return if (RestaurantManager.restaurant != null &&
                RestaurantManager.restaurant!!.estimation != null) {
            Restaurant.getEstimationTimeText(context, RestaurantManager.restaurant!!.estimation)
        } else {
            Restaurant.getEstimationTimeText(context, content.estimation)
        }
    }

    private fun showDateTimePicker() {
        // Later taps skip this block and only refresh the dialog's default date and range below.
        if (!this::timePickerDialog.isInitialized) {
            timePickerDialog = DateTimePickerDialog(context)
            timePickerDialog.setListener(object : DateTimePickerDialog.TimePickerListener {
                override fun onTimeConfirmed(date: Date): Boolean {
                    Log.i("ScheduleTime", "onSelected date:" + date)
                    // A date that content rejects returns false with a toast and skips the redraw,
                    // so the previous info text stays; only an accepted date updates the buttons.
                    return if (content.trySetPickupTime(date)) {
                        updateButtons(rootView)
                        true
                    } else {
                        Toast.makeText(context, R.string.time_unavailable, Toast.LENGTH_LONG).show()
                        false
                    }
                }

                override fun onCancelled() {
                    // Cancelling with a time already stored keeps the schedule; without one,
                    // performClick runs the ASAP listener, which also posts the OrderTimeEvent.
                    if (content.getSelectedPickupTime() == null) {
                        rootView?.findViewById<TextView>(ResourceIds.asap_button)?.performClick()
                    }
                }
            })
        }

        // earliest selectable pickup time: 38 minutes from now
        val minDate = Date(System.currentTimeMillis() + 2280000L)
        // A stored time reopens the picker at that time, copied into a new Date; otherwise the
        // picker starts at the earliest allowed time.
        val selectedDate = if (content.getSelectedPickupTime() != null) {
            Date(content.getSelectedPickupTime()!!.timeInMillis)
        } else {
            minDate
        }

        timePickerDialog.setDefaultDate(selectedDate)
        // The range runs from minDate to content.findLatestPickupTime() and is recomputed on every
        // open, so minDate follows the current clock.
        timePickerDialog.setDateRange(minDate, content.findLatestPickupTime())
        timePickerDialog.show()
    }
}
