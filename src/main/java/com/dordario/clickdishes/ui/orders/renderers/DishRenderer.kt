/*
 * Binds one OrderDish into a bill list row. inflate creates the row, and hookListeners wires a tap
 * that reopens the dish for editing. render fills the name, quantity and price, then a description
 * and a rewards line, all from the renderer's current content. The description and rewards views
 * are shown or hidden for each dish, so a reused row never keeps the previous dish's text visible.
 * Editing needs both isEditable and a non-null restaurant; with the default arguments the row
 * ignores taps.
 */
package com.dordario.clickdishes.ui.orders.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bitmaps.ResourceIds
import app.util.CurrencyUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.restaurants.dish.DishDetailsActivity
import com.pedrogomez.renderers.Renderer

class DishRenderer(
    private val restaurant: Restaurant? = null,
    private val isEditable: Boolean = false
) : Renderer<OrderDish>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.list_item_my_bill_dish, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        // The listener is set once per row and reads isEditable and content when tapped, so it
        // acts on whichever dish the row shows at that moment.
        rootView?.setOnClickListener {
            if (isEditable) startEditDishActivity()
        }
    }

    override fun render(payloads: MutableList<Any?>?) {
        val orderDish = content

        rootView.findViewById<TextView>(ResourceIds.name).apply {
            text = orderDish.name
        }
        rootView.findViewById<TextView>(ResourceIds.quantity).apply {
            text = orderDish.quantity.toString()
        }
        rootView.findViewById<TextView>(ResourceIds.price).apply {
            text = orderDish.priceFormatted
        }

        // Option names come first, then the request note, all joined by ", ". For options "Large"
        // and "Spicy" with note "no ice", the text is both names followed by the formatted
        // request.
        val lstDescription = mutableListOf<String?>()

        orderDish.dishOptions?.let { options ->
            lstDescription.addAll(options.map { dishOption -> dishOption.selectedName })
        }

        // A null or blank note adds nothing, so a dish with only whitespace as its request shows
        // no request text.
        orderDish.specialRequest?.let { note ->
            if (note.isNotBlank()) {
                lstDescription.add(context.getString(R.string.request, note))
            }
        }

        rootView.findViewById<TextView>(ResourceIds.description).apply {
            if (lstDescription.isNotEmpty()) {
                visibility = View.VISIBLE
                text = lstDescription.joinToString(", ")
            } else {
                // Hidden with GONE rather than emptied, so the row collapses when there are no
                // options and no non-blank note.
                visibility = View.GONE
            }
        }

        rootView.findViewById<TextView>(ResourceIds.rewards).apply {
            if (orderDish.isRewards) {
                visibility = View.VISIBLE
                text = context.getString(R.string.rewards_saved_points,
                    CurrencyUtil.formatCurrency(orderDish.savedAmount, orderDish.currency),
                    orderDish.points)
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun startEditDishActivity() {
        // Without a restaurant the tap does nothing, even when isEditable is true.
        restaurant?.let {
            DishDetailsActivity.start(context, it, content, false, true, true)
        }
    }
}
