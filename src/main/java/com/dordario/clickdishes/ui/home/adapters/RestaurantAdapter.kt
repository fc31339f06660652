/*
 * A renderer-based list adapter whose builder binds Restaurant items to
 * CategorizedRestaurantRenderer.
 */
package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Restaurant

class RestaurantAdapter : com.pedrogomez.renderers.RendererAdapter<Any>(RestaurantRendererBuilderFactory().rendererBuilder) {

    fun replaceRestaurants(elements: Collection<Restaurant>) {
        // Every current item is removed, a step skipped when there are none, before the new
        // restaurants are appended.
        if (collection.isNotEmpty()) removeAllAndNotify(collection)
        addAllAndNotify(elements)
    }
}
