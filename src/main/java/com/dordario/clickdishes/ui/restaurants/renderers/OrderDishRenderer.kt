/*
 * Shows one order dish as a list row for the renderers library, which calls inflate once,
 * hookListeners once on the new view, and render each time the row is bound to a dish. Clicks are
 * not handled here: they are posted as DishItemEvent on the shared bus, with false for a tap on
 * the row and true for a tap on the add button. render sets every bound view from the current
 * content, so state left by an earlier dish on a reused row is reset.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.bitmaps.ResourceIds
import app.data.OrderManager
import app.events.BusProvider
import app.events.DishItemEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dordario.clickdishes.models.order.OrderDish
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer

/**
 * isPreview is fixed for each renderer instance, and when true the add button is hidden on every
 * render.
 */
class OrderDishRenderer(private val isPreview: Boolean) : Renderer<OrderDish>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        // attachToRoot is false, so the row gets layout params from parent without being added to
        // it.
        return inflater.inflate(R.layout.list_order_dish, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // content is read when the click happens, so the event carries the dish the row is
                // bound to at that moment, not the one bound when listeners were hooked.
                BusProvider.bus.post(DishItemEvent(content, false))
            }
        })
        rootView?.findViewById<Button>(ResourceIds.add)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Checked here as well as in render, so a sold-out dish never posts the add event
                // even if the button still receives a click.
                if(!content.isSoldOut) {
                    BusProvider.bus.post(DishItemEvent(content, true))
                }
            }
        })
    }

    override fun render(payloads: MutableList<Any>?) {
        val button = rootView.findViewById<Button>(ResourceIds.add)
        // Both branches set alpha and clickability explicitly, so a row reused from a sold-out
        // dish for an available one is restored to full opacity.
        if (content.isSoldOut) {
            button.setText(R.string.food_sold_out)
            button.alpha = .5f
            button.isClickable = false
        } else {
            button.alpha = 1f
            button.isClickable = true
            // The label reflects OrderManager only at render time and changes only when the row is
            // rendered again.
            if (OrderManager.contains(content)) {
                button.setText(R.string.add_another)
            } else {
                button.setText(R.string.add_to_cart)
            }
        }

        // This only hides the button and never shows it again, which holds only because isPreview
        // cannot change for this renderer.
        if (isPreview) {
            button.visibility = View.GONE
        }
        rootView.findViewById<TextView>(ResourceIds.name).text = content.name
        rootView.findViewById<TextView>(ResourceIds.description).text = content.description
        rootView.findViewById<TextView>(ResourceIds.price).text = content.priceFormatted

        if (content.hasPromo()) {
            rootView.findViewById<TextView>(ResourceIds.rewards).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ResourceIds.rewards).text = context.getString(R.string.rewards_save_points, content.promoSavedAmount, content.prices?.promoCost)
            // OR adds the strike-through bit to the regular price and keeps its other paint flags,
            // while the promo price is shown beside it.
            rootView.findViewById<TextView>(ResourceIds.price).paintFlags = rootView.findViewById<TextView>(ResourceIds.price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            rootView.findViewById<TextView>(ResourceIds.promo_price).text = content.promoPriceFormatted
            rootView.findViewById<TextView>(ResourceIds.promo_price).visibility = View.VISIBLE
        } else {
            rootView.findViewById<TextView>(ResourceIds.rewards).visibility = View.GONE
            // AND with the inverted flag clears only the strike-through bit, undoing what an
            // earlier promo dish set on this reused row.
            rootView.findViewById<TextView>(ResourceIds.price).paintFlags = rootView.findViewById<TextView>(ResourceIds.price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            rootView.findViewById<TextView>(ResourceIds.promo_price).text = ""
            rootView.findViewById<TextView>(ResourceIds.promo_price).visibility = View.GONE
        }

        val url = content.getImageUrl(context)
        // TextUtils.isEmpty is true for both null and an empty string, so a missing URL hides the
        // whole image card.
        if (!TextUtils.isEmpty(url)) {
            rootView.findViewById<CardView>(ResourceIds.image_container).visibility = View.VISIBLE
            // Glide shows the gradient placeholder until the image arrives, then cross-fades to
            // it.
            Glide.with(context)
                .load(url)
                .apply(RequestOptions().placeholder(R.drawable.card_background_gradient))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(rootView.findViewById<ImageView>(ResourceIds.image))
        } else {
            rootView.findViewById<CardView>(ResourceIds.image_container).visibility = View.GONE
        }
    }

}
