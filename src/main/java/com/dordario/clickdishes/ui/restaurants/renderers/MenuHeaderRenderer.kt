/*
 * Renders a menu section header row: the content is a plain String, inflated from the header
 * layout and copied into the row's header TextView on each render.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bitmaps.ResourceIds
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer

class MenuHeaderRenderer : Renderer<String>() {
  override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
    return inflater.inflate(R.layout.list_menu_header, parent, false)
  }

  override fun render(payloads: MutableList<Any>?) {
    rootView.findViewById<TextView>(ResourceIds.header).text = content
  }
}
