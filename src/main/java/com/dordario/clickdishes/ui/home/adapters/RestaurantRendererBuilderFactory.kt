/*
 * Builds the RendererBuilder that RestaurantAdapter passes to its base class, mapping Restaurant
 * objects to a CategorizedRestaurantRenderer prototype.
 */
package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.renderers.CategorizedRestaurantRenderer

class RestaurantRendererBuilderFactory : com.pedrogomez.renderers.RendererBuilder.BaseRendererBuilder<Any> {
    override fun getRendererBuilder(): com.pedrogomez.renderers.RendererBuilder<Any> {
        // Each call creates a new builder, and Restaurant is the only class bound to a renderer.
        return com.pedrogomez.renderers.RendererBuilder.create<Any>()
                .bind(Restaurant::class.java, CategorizedRestaurantRenderer())
                .rendererBuilder
    }
}
