/*
 * Draws one cuisine tile with its name and image, and reports taps on the tile by posting a
 * CuisineEvent on the shared event bus.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.events.BusProvider
import app.events.CuisineEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.pedrogomez.renderers.Renderer
import kotlinx.android.synthetic.main.item_cuisine.view.*

class CuisineRenderer : Renderer<Cuisine>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View = inflater.inflate(
            R.layout.item_cuisine, parent, false)

    override fun hookListeners(view: View?) {
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // content is read when the tap happens, so the event carries the cuisine bound to
                // the view at that moment.
                BusProvider.bus.post(CuisineEvent(content))
            }
        })
    }

    override fun render(list: MutableList<Any>?) {
        rootView.label.text = content.name
        val requestOptions = RequestOptions()
                .optionalCenterCrop()
        Glide.with(context)
                .load(content.image)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(rootView.image)
    }
}
