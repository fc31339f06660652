/*
 * Draws one status row for a group order from a GroupOrder item. The status string picks the title
 * text, the dot color and the enabled and sent flags, and the guests' orders are passed on to
 * setGuests. Whether the viewer is the host switches between guest-facing and own-order texts, and
 * the description view is hidden on setup.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.GroupOrderModel
import com.dordario.clickdishes.models.order.OrderModel
import kotlinx.android.synthetic.main.item_order_status.view.*

class GroupOrderStatusRenderer : OrderRenderer<GroupOrderStatusRenderer.GroupOrder>() {
    override fun inflate(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, group, false)
    }

    override fun setUpView(view: View?) {
        view?.description?.visibility = View.GONE
    }

    override fun render(payloads: MutableList<Any>?) {
        val isSent = content.status == "accepted" || content.status == "preparing" ||
                content.status == "rejected"

        // Besides the sent statuses, "pending" also counts as enabled when the host order is
        // accepted, completed or out for delivery; for example, status "pending" with
        // isOutForDelivery true gives enabled but not sent.
        val isEnabled = content.status == "accepted" ||
                content.status == "preparing" ||
                content.status == "rejected" ||
                content.status == "pending" && (content.order?.isAccepted == true ||
                        content.order?.isCompleted == true ||
                        content.order?.isOutForDelivery == true)

        // A null order counts as not the host; "completed" and "paid" reuse the accepted texts,
        // and other statuses such as "pending" or "preparing" show the invitation text to the host
        // and the pending text otherwise.
        val title: Int = when (content.status) {
            "accepted" -> {
                when (content.order?.isHost == true) {
                    true -> R.string.guest_order_accepted
                    false -> R.string.orders_accepted
                }
            }
            "rejected" -> {
                when (content.order?.isHost == true) {
                    true -> R.string.guest_order_rejected
                    false -> R.string.orders_rejected
                }
            }

            "completed",
            "paid" -> {
                when (content.order?.isHost == true) {
                    true -> R.string.guest_order_accepted
                    false -> R.string.orders_accepted
                }
            }

            "draft" -> R.string.guest_order_invitation_accepted

            else -> {
                when (content.order?.isHost == true) {
                    true -> R.string.guest_order_invitation_accepted
                    false -> R.string.orders_pending
                }
            }
        }

        // Green marks accepted, paid and completed, orange marks rejected, and every other status,
        // including "preparing" and "draft", is yellow.
        val drawable: Int = when (content.status) {
            "accepted" -> R.drawable.circle_green
            "rejected" -> R.drawable.circle_orange

            "paid",
            "completed" -> R.drawable.circle_green

            else -> R.drawable.circle_yellow
        }

        // The first flag is always true here and the computed isEnabled goes in the second
        // position, while the title uses isSent.
        setStatus(true, isEnabled)
        setStatusDot(drawable)
        setTitle(title, isSent)
        setGuests(content?.orders ?: emptyList())
    }

    class GroupOrder(val status: String,
                     val order: OrderModel?,
                     val orders: List<GroupOrderModel>) {

        // Group orders are the same item when their status matches
        override fun equals(other: Any?) = when (other is GroupOrder) {
            true -> status == other.status
            false -> super.equals(other)
        }
    }
}
