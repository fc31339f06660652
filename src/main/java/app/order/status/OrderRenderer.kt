/*
 * Base renderer for the rows of an order-status timeline. Its helpers look up views by id in the
 * row's rootView and set the status dot, the connecting line, the title and description text and
 * their colors, and a strip of round guest avatars. Subclasses such as OrderSentRenderer call
 * these helpers from setUpView and render, so every row layout they inflate must contain the ids
 * used here. Tapping an avatar either opens that guest's completed order or posts a toast event on
 * the shared bus.
 */
package app.order.status

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.events.BusProvider
import app.events.ToastMessageEvent
import app.util.DisplayUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.GroupOrderModel
import com.dordario.clickdishes.ui.orders.CompletedOrderActivity
import com.pedrogomez.renderers.Renderer

abstract class OrderRenderer<T> : Renderer<T>() {

    fun setLineVisibility(visibility: Int) {
        rootView.findViewById<View>(R.id.order_status_host_line).visibility = visibility
    }

    /**
     * Takes a drawable resource id rather than a color, and setStatus passes circle_red or
     * circle_grey. Nothing changes when the renderer has no context.
     */
    fun setStatusDot(color: Int) {
        val statusView = rootView.findViewById<View>(R.id.orderStatusHostStatus)
        context?.let { statusView.background = ContextCompat.getDrawable(it, color) }
    }

    /**
     * An enabled row gets a red dot and a disabled row a grey one. The line is colorPrimary only
     * when isCompleted, so setStatus(true) gives a red dot with a grey_mid line.
     */
    fun setStatus(isEnabled: Boolean, isCompleted: Boolean = false) {
        setStatusDot(if (isEnabled) R.drawable.circle_red else R.drawable.circle_grey)
        val lineColor = if (isCompleted) R.color.colorPrimary else R.color.grey_mid
        rootView.findViewById<View>(R.id.order_status_host_line).setBackgroundResource(
            lineColor
        )
    }

    fun setTitle(text: Int, isEnabled: Boolean = false) {
        setTitle(context.getString(text), isEnabled)
    }

    /**
     * A null text keeps the current title but still recolors it, so a caller can switch only the
     * enabled look. setDescription follows the same rule.
     */
    fun setTitle(text: String? = null, isEnabled: Boolean = false) {
        text?.let { rootView.findViewById<TextView>(R.id.title).text = it }
        // Change text color
        val textColor = if (isEnabled) ContextCompat.getColor(context, R.color.grey_dark)
        else ContextCompat.getColor(context, R.color.grey_mid)
        rootView.findViewById<TextView>(R.id.title).setTextColor(textColor)
    }

    fun setDescription(text: Int, isEnabled: Boolean = false) {
        setDescription(context.getString(text), isEnabled)
    }

    fun setDescription(text: String? = null, isEnabled: Boolean = false) {
        text?.let { rootView.findViewById<TextView>(R.id.description).text = it }

        // Change text color
        val textColor = if (isEnabled) ContextCompat.getColor(context, R.color.grey_dark)
        else ContextCompat.getColor(context, R.color.grey_mid)
        rootView.findViewById<TextView>(R.id.description).setTextColor(textColor)
    }

    fun setGuests(guests: List<GroupOrderModel>) {
        // The strip is cleared first because a renderer's views are reused across binds. Without
        // this, each render would append another set of avatars.
        rootView.findViewById<LinearLayout>(R.id.scrollviewOrderStatusHostPictures).removeAllViews()

        if (guests.isEmpty()) {
            rootView.findViewById<LinearLayout>(R.id.scrollviewOrderStatusHostPictures).visibility =
                View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.scrollviewOrderStatusHostPictures).visibility =
                View.VISIBLE
        }

        guests.forEach { guest ->
            val imageView = ImageView(context)

            Glide.with(imageView.context)
                .load(guest.getImageUrl(imageView.context))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_user)
                        .circleCrop()
                ).into(imageView)

            imageView.setOnClickListener { onContactClick(guest) }

            // The margin is given in dp and converted to pixels, while the 160 by 160 size below
            // is raw pixels. Avatar size therefore changes with screen density, but the spacing
            // does not.
            val margin = DisplayUtils.dpToPx(5F, context).toInt()

            val layoutParams = LinearLayout.LayoutParams(80 * 2, 80 * 2)
            layoutParams.setMargins(margin, margin, margin, margin)

            imageView.layoutParams = layoutParams

            rootView.findViewById<LinearLayout>(R.id.scrollviewOrderStatusHostPictures)
                .addView(imageView)
        }
    }

    /**
     * A draft guest order has nothing to show yet. Instead of opening CompletedOrderActivity, it
     * posts a ToastMessageEvent with the guest's first name, or "Guest" when that is null.
     */
    private fun onContactClick(orderModel: GroupOrderModel) {
        if (!orderModel.isDraft) {
            CompletedOrderActivity.startFromGroupOrder(context, orderModel)
        } else {
            BusProvider.bus.post(ToastMessageEvent(context.getString(R.string.order_is_still_deciding, orderModel.firstName ?: "Guest")))
        }
    }

    // Without a context the color resource id itself is returned
    fun getTextColor(isEnabled: Boolean): Int {
        return context?.let { ContextCompat.getColor(it, if (isEnabled) R.color.grey_dark else R.color.grey_mid) }
            ?: R.color.grey_mid
    }
}
