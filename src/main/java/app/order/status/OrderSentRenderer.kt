/*
 * Draws the order-sent row. The title and description are set once at setup, and each render shows
 * a red dot with a primary-colored line unless the order is rejected.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R

class OrderSentRenderer : OrderRenderer<OrderSent>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, parent, false)
    }

    override fun setUpView(view: View?) {
        setTitle(R.string.order_sent, true)
        setDescription(R.string.wait_restaurant_confirmation, true)
    }

    override fun render(payloads: List<Any>?) {
        setStatus(true, content.order?.isRejected != true)
    }

}
