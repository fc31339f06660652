/*
 * Draws the final "enjoy your food" status step with fixed title and description texts and no
 * connecting line, enabled only once the order is completed.
 */
package app.order.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.clickdishescn.clickdishes.R

class CompletedOrderRenderer : OrderRenderer<CompletedOrder>() {
    override fun inflate(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.item_order_status, group, false)
    }

    override fun setUpView(view: View?) {
        setLineVisibility(View.GONE)
        setTitle(R.string.enjoy_your_food)
        setDescription(R.string.enjoy_your_food_description)
    }

    override fun render(payloads: MutableList<Any>?) {
        // A null order counts as not completed.
        val isEnabled = content.order?.isCompleted == true

        setStatus(isEnabled)
        setTitle(isEnabled = isEnabled)
        setDescription(isEnabled = isEnabled)
    }
}
