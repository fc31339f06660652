/*
 * Renders the ready-for-pickup row of the order status list, choosing its title and description by
 * who collects the food. A named host takes precedence; otherwise delivery orders show the meeting
 * point instructions and other orders show the restaurant pickup text.
 */
package app.order.status

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R

class ReadyForPickupItem :
    OrderRenderer<PickupInstructions>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, parent, false)
    }

    override fun render(payload: List<Any>?) {
        // Whether the row is current comes from the last-minute flag, which is also passed as both
        // setStatus arguments below.
        val isCurrentStatus = content.order?.isLastMinute ?: false
        // An empty or null host name selects the non-host texts.
        val isHostPickingUp = !TextUtils.isEmpty(content.order?.hostName)
        val title: String? = if (isHostPickingUp) {
            context?.getString(R.string.host_is_picking_up_instructions, content.order?.hostName)
        } else {
            if (content.order != null && content.order!!.usingDelivery()) {
                context?.getString(R.string.ready_for_pickup_delivery)
            } else {
                context!!.getString(R.string.ready_for_pickup_pickup)
            }
        }
        val description = if (isHostPickingUp) {
            context?.getString(R.string.food_arriving_soon)
        } else {
            if (content.order != null && content.order!!.usingDelivery()) {
                // This is null when the delivery has no meeting point.
                content.order?.deliveryInfo?.meetingPoint?.instructions
            } else {
                context?.getString(R.string.pickup_instructions, content.order?.restaurantName)
            }
        }

        setStatus(isCurrentStatus, isCurrentStatus)
        setTitle(title, isCurrentStatus)
        setDescription(description, isCurrentStatus)
    }
}
