package com.dordario.clickdishes.ui.restaurants.adapters

import android.widget.CompoundButton
import app.events.BusProvider
import app.events.RequiredOptionKeptEvent
import com.dordario.clickdishes.models.order.CategoryOption
import com.dordario.clickdishes.models.order.DishOptionCategory
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.ui.restaurants.renderers.CategoryOptionRenderer
import com.dordario.clickdishes.ui.restaurants.renderers.DishDescriptionRenderer
import com.dordario.clickdishes.ui.restaurants.renderers.DishOptionCategoryRenderer
import com.dordario.clickdishes.ui.restaurants.renderers.DishSpecialRequestRenderer
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder

/**
 * Adapter for the option categories of a dish and their options
 */
class DishOptionsAdapter internal constructor(
        options: List<DishOptionCategory>,
        isPreview: Boolean = false,
        builder: RendererBuilder<Any> = DishOptionsBuilder(options, isPreview).rendererBuilder
) : RendererAdapter<Any>(builder) {

    /**
     * Categories in display order; each index matches the same index in selectedCheckBoxes.
     */
    private val categories: List<DishOptionCategory> = options

    /**
     * Only the first CategoryOptionRenderer prototype receives this adapter; first() throws if the
     * builder has none.
     */
    init {
        // setup category option adapter
        builder.prototypes.filterIsInstance<CategoryOptionRenderer>().first().setAdapter(this)
    }

    // selected options of each category
    private val selectedCheckBoxes = List(categories.size) { arrayListOf<Pair<CategoryOption, CompoundButton>>() }

    /**
     * Maps each content type to its renderer; only the option renderer gets the categories and the
     * preview flag.
     */
    class DishOptionsBuilder(
            private val categories: List<DishOptionCategory>,
            private val isPreview: Boolean
    ) : RendererBuilder.BaseRendererBuilder<Any> {
        override fun getRendererBuilder(): RendererBuilder<Any> = RendererBuilder.create<Any>()
                .bind(DishOptionCategory::class.java, DishOptionCategoryRenderer())
                .bind(CategoryOption::class.java, CategoryOptionRenderer(categories, isPreview))
                .bind(OrderDish::class.java, DishSpecialRequestRenderer())
                .bind(DishDescriptionRenderer.Description::class.java, DishDescriptionRenderer()).rendererBuilder
    }

    /**
     * Tracks an option that is already selected when its view is bound,
     * so that [onChecked] can keep the selections within the category limits
     */
    internal fun initSelectedCheckBox(view: CompoundButton, content: CategoryOption) {
        // An option listed in more than one category is tracked in each of them.
        categories.forEachIndexed { index, category ->
            category.options?.forEach { option ->
                if (option == content && option.isSelected)
                    selectedCheckBoxes[index].add(content to view)
            }
        }
    }

    /**
     * Keeps each category's tracked selections in step with its checkboxes. A required category
     * with maxLimit 1 cannot be emptied, and checking past maxLimit drops the oldest selection.
     * Example: maxLimit 2 with A and B tracked; checking C unchecks and removes A.
     */
    internal fun onChecked(view: CompoundButton, isChecked: Boolean, content: CategoryOption) {
        // if has not been added yet, add to track selections
        categories.forEachIndexed { index, category ->
            if (category.options?.contains(content) == true) {
                val selection = Pair(content, view)
                // if it is required, checked, limit is one and trying to uncheck it
                if (!isChecked && category.isRequired && category.maxLimit == 1 && selectedCheckBoxes[index].size == 1 && selectedCheckBoxes[index].contains(selection)) {
                    // Undo the uncheck so the single required selection stays.
                    view.isChecked = true
                    // keep the only selection checked
                    val oldCheckBoxIndex = selectedCheckBoxes[index].indexOf(selection)
                    selectedCheckBoxes[index][oldCheckBoxIndex].first.isSelected = true
                    selectedCheckBoxes[index][oldCheckBoxIndex].second.isChecked = true
                    // Sent only when an uncheck is refused.
                    BusProvider.bus.post(RequiredOptionKeptEvent())
                    return
                }
                // already tracked as requested
                if (selectedCheckBoxes[index].contains(selection) == isChecked)
                    // State already matches (checked and tracked, or unchecked and untracked), so
                    // a repeated call changes nothing.
                    return
                if (isChecked) {
                    selectedCheckBoxes[index].add(selection)
                    // if over limit, delete first one entered
                    if (selectedCheckBoxes[index].size > category.maxLimit)
                        // The list keeps insertion order, so first() is the earliest selection.
                        removeSelectedOption(selectedCheckBoxes[index].first(), index)
                } else {
                    removeSelectedOption(selection, index)
                }
            }
        }

    }

    /**
     * Clears both the model flag and the view before the pair leaves tracking.
     */
    private fun removeSelectedOption(option: Pair<CategoryOption, CompoundButton>, index: Int) {
        // deselect it
        option.let {
            it.first.isSelected = false
            it.second.isChecked = false
        }
        selectedCheckBoxes[index].remove(option)
    }


}
