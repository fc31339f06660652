package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.models.BannerList
import com.dordario.clickdishes.ui.home.models.CategorizedRestaurants
import com.dordario.clickdishes.ui.home.models.HomepageText
import com.dordario.clickdishes.ui.home.renderers.BannerListRenderer
import com.dordario.clickdishes.ui.home.renderers.CategorizedRestaurantListRenderer
import com.dordario.clickdishes.ui.home.renderers.RestaurantRenderer
import com.dordario.clickdishes.ui.home.renderers.SectionHeaderRenderer
import com.pedrogomez.renderers.RendererBuilder
import com.pedrogomez.renderers.RendererBuilderFactory

/**
 * The RendererBuilderFactory which binds the Banner List, Categorized Restaurant Lists and Regular
 * Restaurant cardviews to the Homepage
 */
class HomepageRendererFactory(private val homeActivity: HomeActivity) :
    RendererBuilderFactory<Any> {
    /**
     * Create the RendererBuilder which tells the renderer adapter which renderers map to which
     * objects on the HomePage
     */
    override fun createRendererBuilder(): RendererBuilder<Any> {
        // Items are typed Any, so the renderer is chosen by class. Every item type that
        // HomepageAdapter.refreshItems adds needs a binding here.
        return RendererBuilder.create<Any>()
            .bind(
                BannerList::class.java,
                BannerListRenderer(homeActivity)
            ).bind(
                CategorizedRestaurants::class.java,
                CategorizedRestaurantListRenderer()
            ).bind(
                HomepageText::class.java,
                SectionHeaderRenderer()
            ).bind(
                Restaurant::class.java,
                RestaurantRenderer()
            )
            .rendererBuilder
    }

}
