/*
 * Shows a rewards category row as its cuisine name. Tapping the row posts a CuisineEvent with that
 * cuisine on the shared bus, and subscribers decide what follows.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.events.BusProvider
import app.events.CuisineEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.RewardsCategory
import com.pedrogomez.renderers.Renderer

class RewardsCategoryRenderer : Renderer<RewardsCategory>() {


    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
            inflater.inflate(R.layout.item_category_rewards, parent, false)

    override fun hookListeners(rootView: View?) {
        // content is read when the tap happens, so the event carries whatever item is bound to the
        // row at that moment.
        rootView?.setOnClickListener { BusProvider.bus.post(CuisineEvent(content.cuisine)) }
    }

    override fun render(payloads: MutableList<Any?>?) {
        rootView.findViewById<TextView>(R.id.label).text = content.cuisine.name
    }
}
