/*
 * Supplies the renderer builder for the search list, where one list of Any mixes several item
 * kinds and each class is bound to its own renderer. Rewards categories, cuisines, section
 * headers, restaurants and SearchResult wrappers each get a dedicated renderer, and a plain String
 * item is drawn by SearchForRenderer.
 */
package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.models.restaurant.RewardsCategory
import com.dordario.clickdishes.models.restaurant.SearchHeader
import com.dordario.clickdishes.ui.home.renderers.CuisineRenderer
import com.dordario.clickdishes.ui.home.renderers.RestaurantRenderer
import com.dordario.clickdishes.ui.home.renderers.RewardsCategoryRenderer
import com.dordario.clickdishes.ui.home.renderers.SearchForRenderer
import com.dordario.clickdishes.ui.home.renderers.SearchHeaderRenderer
import com.dordario.clickdishes.ui.home.renderers.SearchResultsRenderer
import com.pedrogomez.renderers.RendererBuilder

class SearchRendererBuilderFactory : RendererBuilder.BaseRendererBuilder<Any> {

    override fun getRendererBuilder(): RendererBuilder<Any> {
        // Each call creates a new builder and new renderer instances, so builders returned by
        // separate calls share no renderer.
        return RendererBuilder.create<Any>()
            .bind(RewardsCategory::class.java,
                    RewardsCategoryRenderer()
            ).bind(Cuisine::class.java,
                    CuisineRenderer()
            ).bind(SearchHeader::class.java,
                    SearchHeaderRenderer()
            ).bind(
                    Restaurant::class.java,
                    RestaurantRenderer()
            )
            .bind(SearchResult::class.java,
                    SearchResultsRenderer()
            ).bind(
                    String::class.java,
                    SearchForRenderer()
            )
            .rendererBuilder
    }

}
