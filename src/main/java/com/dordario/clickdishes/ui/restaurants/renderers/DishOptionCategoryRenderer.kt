/*
 * Renders the header row of one dish option category. The title gets the required-section format
 * when the category is required. A hint line says how many options may be picked, chosen from the
 * category's minimum and maximum limits and its option count.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bitmaps.ResourceIds
import app.util.SpanTextUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.DishOptionCategory
import com.pedrogomez.renderers.Renderer

class DishOptionCategoryRenderer : Renderer<DishOptionCategory>() {
  override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
    return inflater.inflate(R.layout.dish_item_options_section, parent, false)
  }

  override fun render(payloads: MutableList<Any>?) {
    rootView.findViewById<TextView>(ResourceIds.name).text = if (content.isRequired) {
      String.format(context.getString(R.string.section_header_required), content.name)
    } else {
      content.name
    }

    val totalOptions = content.optionsQuantity()
    rootView.findViewById<TextView>(ResourceIds.description).text = if (content.isRequired) {
      // Required case: equal limits no higher than the option count give the exact text (min 2,
      // max 2, four options); otherwise a max below the count gives a range, and anything else
      // gives the at-least text.
      if (content.maxLimit == content.minLimit && content.maxLimit <= totalOptions)
      // if they must select a specific quantity
        context.getString(R.string.choose_exactly,SpanTextUtil.wordOfNumber(content.maxLimit),content.name)
      else if (content.maxLimit < totalOptions)
        context.getString(R.string.choose_in_range, SpanTextUtil.wordOfNumber(content.minLimit), SpanTextUtil.wordOfNumber(content.maxLimit),content.name)
      else
        context.getString(R.string.choose_at_least, SpanTextUtil.wordOfNumber(content.minLimit),content.name)
    } else {
      // Optional case: a cap is shown only when max is below the option count, for example max 2
      // of five.
      if (content.maxLimit < totalOptions)
        context.getString(R.string.choose_up_to, SpanTextUtil.wordOfNumber(content.maxLimit))
      else
        context.getString(R.string.choose_many)
    }
  }
}
