/*
 * Renders the out-for-delivery row of the order status list, highlighting its title and
 * description only while the order is out for delivery.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R

class OutForDeliveryItem :
    OrderRenderer<RunnerInstructions>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, parent, false)
    }

    override fun render(payload: List<Any>?) {

        // With no order both flags fall back to false, so the row shows as inactive.
        val isCurrentStatus = content.order?.isOutForDelivery ?: false
        val isLastMinute = content.order?.isLastMinute ?: false
        setStatus(isCurrentStatus, isLastMinute)
        setTitle(R.string.food_on_way, isCurrentStatus)
        setDescription(R.string.food_picked_up_delivery, isCurrentStatus)
    }
}
