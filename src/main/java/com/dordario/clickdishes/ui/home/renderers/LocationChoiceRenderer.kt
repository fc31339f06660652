/*
 * Draws one selectable location entry with a label and icon that depend on its mode, an address
 * line, and a tint that marks the selected entry. A tap posts a LocationChoiceEvent carrying the
 * bound location on the shared event bus.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.events.BusProvider
import app.events.LocationChoiceEvent
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.Location
import com.pedrogomez.renderers.Renderer
import kotlinx.android.synthetic.main.item_location_choice.view.*

class LocationChoiceRenderer : Renderer<Location>() {
    override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View = inflater!!.inflate(
            R.layout.item_location_choice, parent, false)

    override fun hookListeners(view: View?) {
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                BusProvider.bus.post(LocationChoiceEvent(content))
            }
        })
    }

    // mode 0 is the current location, 1 a custom one, 2 a preset one
    override fun render(list: MutableList<Any>?) {
        with(rootView.label) {
            text = when (content.mode) {
                0 -> context?.getString(R.string.current_location)
                else -> content.name
            }
        }
        with(rootView.address) {
            // Only the exact text "Unknown Address" is swapped for the localized string. A null
            // address takes the first branch and is hidden below.
            if (content.address != "Unknown Address")
                text = content.address

            else
                text = context.getString(R.string.unknown_address)
            // Null, empty and blank addresses hide the line, so only a non-blank address or the
            // localized unknown text is shown.
            visibility = if (!content.address.isNullOrBlank()) View.VISIBLE else View.GONE
        }
        context?.let {
            // A mode other than 0, 1 or 2 gives a null drawable, which clears the icon at
            // setImageDrawable.
            val drawable = when (content.mode) {
                0 -> {
                    VectorDrawableCompat.create(it.resources, R.drawable.ic_location_current, null)
                }
                2 -> {
                    VectorDrawableCompat.create(it.resources, R.drawable.ic_location_preset, null)
                }
                1 -> {
                    VectorDrawableCompat.create(it.resources, R.drawable.ic_location_custom, null)
                }
                else -> null
            }
            // Selected entries use the primary color and others dark grey; the same color tints
            // both the icon and the label.
            val colorRes = if (content.isSelected) {
                R.color.colorPrimary
            } else {
                R.color.grey_dark
            }

            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables from the same resource.
            drawable?.mutate()
            drawable?.setColorFilter(ContextCompat.getColor(it, colorRes), PorterDuff.Mode.SRC_ATOP)
            rootView.icon.setImageDrawable(drawable)
            rootView.label.setTextColor(ContextCompat.getColor(it,
                    colorRes))
        }
    }
}
