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
import d.i.a.c_2

class SearchRendererBuilderFactory : c_2.a_2<Any> {

    /**
     * Each item class that search lists hold needs its own entry here: plain String items go to
     * SearchForRenderer, and SearchResult wrappers go to SearchResultsRenderer, not to the
     * renderer of their wrapped value.
     */
    override fun a(): c_2<Any> {
        return c_2.c<Any>()
            .a(RewardsCategory::class.java,
                    RewardsCategoryRenderer()
            ).a(Cuisine::class.java,
                    CuisineRenderer()
            ).a(SearchHeader::class.java,
                    SearchHeaderRenderer()
            ).a(
                    Restaurant::class.java,
                    RestaurantRenderer()
            )
            .a(SearchResult::class.java,
                    SearchResultsRenderer()
            ).a(
                    String::class.java,
                    SearchForRenderer()
            )
            .a()
    }

}
