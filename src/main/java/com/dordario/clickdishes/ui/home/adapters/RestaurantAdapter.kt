package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Restaurant

class RestaurantAdapter : d.i.a.b_2<Any>(RestaurantRendererBuilderFactory().a()) {

    fun replaceRestaurants(elements: Collection<Restaurant>) {
        // The removal call is skipped when the collection is empty.
        if (g().isNotEmpty()) d(g())
        b(elements)
    }
}
