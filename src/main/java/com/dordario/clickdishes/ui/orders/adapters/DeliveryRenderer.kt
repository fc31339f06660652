package com.dordario.clickdishes.ui.orders.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.pedrogomez.renderers.Renderer

/**
 * Renders [DeliveryLocation]s into [TextView]s with their [DeliveryLocation.name] set to the text
 *
 * @param listener [DeliveryAdapter.OnLocationSelectedListener] - Interface to pass the selected locations back
 *
 * @see DeliveryAdapter
 *
 * @see DeliveryRendererBuilder
 */
class DeliveryRenderer(private val listener: DeliveryAdapter.OnLocationSelectedListener) : Renderer<DeliveryLocation>() {

    override fun inflate(inflater: LayoutInflater, container: ViewGroup?): View {
        // attachToRoot is false because the adapter attaches the view to the list itself.
        return inflater.inflate(R.layout.item_delivery_location, container, false)
    }

    override fun hookListeners(rootView: View?) {
        super.hookListeners(rootView)

        // Notify the listener when the item is clicked
        rootView?.setOnClickListener {
            // Content is read when the click happens, so a recycled view reports the location it
            // currently shows.
            val location = content
            listener.onLocationSelected(location)
        }
    }

    override fun render(payloads: MutableList<Any>?) {
        // Set the location name to the TextView
        (rootView as TextView).text = content.name
    }
}
