package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.renderers.CategorizedRestaurantRenderer

/**
 * Restaurant is the only registered type, rendered by CategorizedRestaurantRenderer.
 */
class RestaurantRendererBuilderFactory : d.i.a.c_2.a_2<Any> {
    override fun a(): d.i.a.c_2<Any> {
        return d.i.a.c_2.c<Any>()
                .a(Restaurant::class.java, CategorizedRestaurantRenderer())
                .a()
    }
}
