/*
 * Shows a plain section title in the location list by writing the bound String straight into the
 * header text view.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer
import kotlinx.android.synthetic.main.item_location_header.view.*

class LocationHeaderRenderer : Renderer<String>() {
    // The non-null assertion throws if a null inflater is passed.
    override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View = inflater!!.inflate(
            R.layout.item_location_header, parent, false)

    override fun render(list: MutableList<Any>?) {
        rootView.text.text = content
    }
}
