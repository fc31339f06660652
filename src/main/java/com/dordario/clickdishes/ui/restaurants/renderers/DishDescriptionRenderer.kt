/*
 * Renders a dish's description as one list row: inflate builds the row from its layout, and render
 * copies the string held in the Description content into the row's description TextView.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bitmaps.ResourceIds
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer

class DishDescriptionRenderer : Renderer<DishDescriptionRenderer.Description>() {
  override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
    return inflater.inflate(R.layout.item_dish_details_description, parent, false)
  }

  override fun render(payloads: MutableList<Any>?) {
    val description = rootView.findViewById<TextView>(ResourceIds.description)
    description.text = content.description

  }

  data class Description(val description: String)
}
