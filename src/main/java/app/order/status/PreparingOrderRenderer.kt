/*
 * Draws the "food being prepared" status step, which is enabled and sent together once the order
 * is preparing or completed.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.clickdishescn.clickdishes.R

class PreparingOrderRenderer : OrderRenderer<OrderPreparing>() {
    override fun inflate(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, group, false)
    }

    override fun setUpView(view: View?) {
        setTitle(R.string.food_being_prepared)
        // Render later replaces this description with the pickup variant.
        setDescription(R.string.food_being_prepared)
    }

    override fun render(payloads: MutableList<Any>?) {
        val current = content
        // Both flags are computed the same way, and a null order makes both false.
        val isEnabled = current.order?.let { order ->
            order.isPreparing || order.isCompleted
        } ?: false

        val isSent  = current.order?.let { order ->
            order.isCompleted || order.isPreparing
        } ?: false

        setStatus(isEnabled, isSent)
        setTitle(isEnabled = isEnabled)
        setDescription(R.string.food_being_prepared_pickup, isEnabled)
    }
}
