package com.dordario.clickdishes.ui.restaurants.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import app.events.BusProvider
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.event.DishOptionsSelectedEvent
import com.dordario.clickdishes.models.order.CategoryOption
import com.dordario.clickdishes.models.order.DishOptionCategory
import com.dordario.clickdishes.ui.restaurants.adapters.DishOptionsAdapter
import com.pedrogomez.renderers.Renderer

/**
 * One option of a dish as a checkbox with its extra price. The adapter keeps each category within
 * its limits; a sold-out option, or any option in preview, can't be picked.
 */
class CategoryOptionRenderer(private val categories: List<DishOptionCategory>, private val isPreview: Boolean) :
    Renderer<CategoryOption>() {

    private var adapter: DishOptionsAdapter? = null

    fun setAdapter(adapter: DishOptionsAdapter) {
        this.adapter = adapter
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
        inflater.inflate(R.layout.item_category_option, parent, false)

    override fun render(payloads: MutableList<Any?>?) {
        val box = rootView.findViewById<CheckBox>(R.id.option)
        box.setOnCheckedChangeListener(null)
        box.text = content.name
        box.isChecked = content.isSelected
        box.isEnabled = !isPreview && !content.isSoldOut()
        rootView.findViewById<TextView>(R.id.option_price).text = if (content.value > 0) "+%.2f".format(content.value) else ""
        adapter?.initSelectedCheckBox(box, content)
        box.setOnCheckedChangeListener { view, isChecked ->
            content.isSelected = isChecked
            adapter?.onChecked(view, isChecked, content)
            BusProvider.bus.post(DishOptionsSelectedEvent())
        }
    }
}
