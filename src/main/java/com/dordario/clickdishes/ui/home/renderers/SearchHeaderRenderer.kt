/*
 * Renders a search header item as a single line showing its label.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.SearchHeader
import com.pedrogomez.renderers.Renderer

class SearchHeaderRenderer : Renderer<SearchHeader>() {

    override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View {
        // The layout's root must be a TextView, because render casts rootView to one. A null
        // inflater throws.
        return inflater!!.inflate(R.layout.item_search_header, parent, false)
    }

    override fun render(payloads: MutableList<Any?>?) {
        (rootView as TextView).text = content.label
    }
}
