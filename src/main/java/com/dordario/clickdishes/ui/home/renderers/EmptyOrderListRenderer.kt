/*
 * Shows a fixed layout for an empty order list; the EmptyList item supplies no data.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.EmptyList
import com.pedrogomez.renderers.Renderer

class EmptyOrderListRenderer : Renderer<EmptyList>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View = inflater.inflate(
            R.layout.item_empty_order_list, parent, false)

    /**
     * Nothing to bind, since the inflated layout is static.
     */
    override fun render(list: MutableList<Any>?) {

    }
}
