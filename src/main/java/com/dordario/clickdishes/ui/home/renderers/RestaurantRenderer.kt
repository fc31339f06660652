/*
 * Binds one Restaurant to a row in the home list. inflate creates the row from its layout,
 * hookListeners makes the whole row open the restaurant details, and render fills the row with
 * name, address, promos, walking time, rating, a closed notice and a cover image. Opening the
 * details starts an Activity for a result, with custom enter and exit animations.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.view.PromoLabels
import com.pedrogomez.renderers.Renderer

class RestaurantRenderer : Renderer<Restaurant>() {


    // Walking time is shown clamped to the range 1..30
    private fun setWalkingTime() {
        val walkTime = content.address.walking
        val walkTimeView = rootView.findViewById<TextView>(R.id.walk_time)
        walkTimeView
                .text = when {
            walkTime > 30 -> walkTimeView.context?.getString(R.string.walking_time_max, 30)
            walkTime < 1 -> walkTimeView.context?.getString(R.string.walking_time_min, 1)
            else -> walkTimeView.context?.getString(R.string.walking_time, walkTime.toInt())
        }
    }

    /**
     * Nothing starts when the context is not an Activity, because the safe casts yield null. The
     * same request code is used by SearchResultsRenderer.
     */
    private fun startRestaurantActivity() {
        val intent = RestaurantActivity.createRestaurantIntent(
                context,
                content
        )
        (context as? Activity)?.startActivityForResult(intent, 212)
        (context as? Activity)?.overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
            inflater.inflate(R.layout.list_item_restaurant_list, parent, false)

    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener { startRestaurantActivity() }
    }

    override fun render(payload: MutableList<Any?>?) {
        // A missing name shows as an empty label rather than "null".
        val name = content.name ?: ""
        rootView.findViewById<TextView>(R.id.name).text = name
        rootView.findViewById<TextView>(R.id.address).text =
                content.address.formatLocation(content)
        rootView.findViewById<PromoLabels>(R.id.promos).setPromo(content)
        setWalkingTime()

        rootView.findViewById<TextView>(R.id.rating_value)
                .text = context?.getString(R.string.rating_value, content.rating)

        val placeHolder = RequestOptions()
                .placeholder(R.drawable.card_background_gradient)
                .centerCrop()


        // Both branches set visibility, so a recycled row never keeps another restaurant's closed
        // state. When no next opening time is known, a generic closed text is used.
        if (!content.isOpen) {
            rootView.findViewById<TextView>(R.id.closed)
                    .visibility = View.VISIBLE
            val nextOpenTime = content.nextOpenTime
            if (nextOpenTime == null) {
                rootView.findViewById<TextView>(R.id.closed).text = context.getString(R.string.closed)
            } else {
                rootView.findViewById<TextView>(R.id.closed).text = nextOpenTime.getNextOpenTimeStamp(context)
            }
        } else {
            rootView.findViewById<TextView>(R.id.closed)
                    .visibility = View.GONE
        }
        // The gradient placeholder shows until the image loads, and then cross-fades into the
        // center-cropped picture.
        Glide.with(context)
                .load(content.getImageUrl(context))
                .apply(placeHolder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(rootView.findViewById<ImageView>(R.id.image))
    }

}
