/*
 * Draws the "order accepted" step of an order's status list, taking enabled and sent flags from
 * the order's state and showing a pickup time when one is set.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.util.DateTimeUtil
import com.clickdishescn.clickdishes.R

import java.util.Locale

class AcceptedOrderRenderer : OrderRenderer<OrderAccepted>() {
    override fun inflate(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, group, false)
    }

    override fun setUpView(view: View?) {
        setTitle(R.string.order_being_accepted)
        setDescription("")
    }

    override fun render(payloads: MutableList<Any>?) {
        val current = content
        val isEnabled = current.order?.let { order ->
            order.isAccepted || order.isPreparing || order.isCompleted
        } ?: false

        // Unlike isEnabled, a guest order that is accepted, completed or rejected also counts, so
        // a pending order with one rejected group order yields sent but not enabled.
        val isSent  = current.order?.let { order ->
            order.isCompleted ||
            order.isAccepted ||
            order.isPreparing ||
            order.groupOrders?.any { it.isAccepted || it.isCompleted || it.isRejected } ?: false
        } ?: false

        setStatus(isEnabled, isSent)
        setTitle(isEnabled = isEnabled)
        setDescription(buildPickupText(), isEnabled)
    }

    private fun buildPickupText(): String {
        // A pickup time that is null or blank leaves the description empty; otherwise the time is
        // formatted in the device locale.
        if (content.order?.pickupTime.isNullOrBlank())
            return ""

        val pickupTime = content.order?.pickupTime!!
        val time = DateTimeUtil.formatTime(pickupTime, Locale.getDefault())
        return context.getString(R.string.order_accepted_pickup_time, time)
    }
}
