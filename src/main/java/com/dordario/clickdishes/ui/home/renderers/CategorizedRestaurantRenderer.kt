/*
 * Binds one Restaurant to a list row: its name, formatted address, promo labels, walking time,
 * rating, open or closed state and a Glide-loaded cover image. render writes every view on each
 * call, including hiding the closed label for open restaurants, so a reused row keeps no stale
 * state. hookListeners attaches a row click that reads content only when tapped, so it opens
 * whichever restaurant the row last showed.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.annotation.SuppressLint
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

class CategorizedRestaurantRenderer : Renderer<Restaurant>() {

    companion object {}

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.list_item_categorized_restaurant_list, parent, false)
    }

    @SuppressLint("SetTextI18n")
    override fun render(payload: MutableList<Any>?) {
        // A null name is shown as empty text rather than leaving the previous row's name.
        val name: String? = content.name ?: ""
        rootView.findViewById<TextView>(R.id.name).text = name
        rootView.findViewById<TextView>(R.id.address).text =
            content.address.formatLocation(content)
        rootView.findViewById<PromoLabels>(R.id.promos).setPromo(content)
        setWalkingTime()

        rootView.findViewById<TextView>(R.id.rating_value).text =
            context?.getString(R.string.rating_value, content.rating)
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.card_background_gradient)
            .centerCrop()

        // A closed restaurant shows the generic closed string when nextOpenTime is null, and
        // otherwise the timestamp that nextOpenTime formats.
        if (!content.isOpen) {
            rootView.findViewById<TextView>(R.id.closed).visibility = View.VISIBLE
            if (content.nextOpenTime == null) {
                rootView.findViewById<TextView>(R.id.closed).text = context.getString(R.string.closed)
            } else {
                rootView.findViewById<TextView>(R.id.closed).text = content.nextOpenTime!!.getNextOpenTimeStamp(context)
            }
        } else {
            rootView.findViewById<TextView>(R.id.closed).visibility = View.GONE
        }

        Glide.with(context)
            .load(content.getImageUrl(context))
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(rootView.findViewById<ImageView>(R.id.image))
    }

    @SuppressLint("SetTextI18n")
    private fun setWalkingTime() {
        // The minutes are clamped into the range 1 to 30 with dedicated strings at each end. For
        // example, 45 shows the maximum string with 30, 0.5 shows the minimum string with 1, and a
        // fractional value such as 12.7 is truncated by toInt to 12.
        val walkingTime = content.address.walking
        rootView.findViewById<TextView>(R.id.walk_time)
            .text = if (walkingTime > 30) {
            rootView.findViewById<TextView>(R.id.walk_time).context?.getString(
                R.string.walking_time_max, 30)
        }
        else if (walkingTime < 1) {
            rootView.findViewById<TextView>(R.id.walk_time).context?.getString(
                R.string.walking_time_min, 1)
        }
        else{
            rootView.findViewById<TextView>(R.id.walk_time).context?.getString(
                R.string.walking_time, walkingTime.toInt())
        }
    }

    /**
     * Starts the activity only when the row's context is an Activity; for any other context the
     * safe casts make both calls do nothing.
     */
    private fun startRestaurantActivity() {
        val intent = RestaurantActivity.createRestaurantIntent(context, content)
        (context as? Activity)?.startActivityForResult(intent, 212)
        (context as? Activity)?.overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    override fun hookListeners(view: View?) {
        view?.setOnClickListener { startRestaurantActivity() }
    }
}
