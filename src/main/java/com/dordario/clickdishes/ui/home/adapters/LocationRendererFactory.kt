/*
 * Supplies the RendererBuilder that LocationAdapter is built from, mapping each list item to the
 * renderer that draws it: Location values to choice rows and String values to header rows.
 */
package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.ui.home.renderers.LocationChoiceRenderer
import com.dordario.clickdishes.ui.home.renderers.LocationErrorRenderer
import com.dordario.clickdishes.ui.home.renderers.LocationHeaderRenderer
import com.pedrogomez.renderers.RendererBuilder
import com.pedrogomez.renderers.RendererBuilderFactory

/**
 * A RendererBuilderFactory to bind the errorrenderer, headerrenderer and the locationchoicerenderer
 * to the appropriate objects
 */
class LocationRendererFactory :
    RendererBuilderFactory<Any> {
    override fun createRendererBuilder(): RendererBuilder<Any> {
        // The 0 binding matches the type 0 given to LocationAdapter's headerContent placeholder,
        // so that row is drawn by LocationErrorRenderer.
        return RendererBuilder.create<Any>()
            .bind(
                0,
                LocationErrorRenderer()
            ).bind(
                Location::class.java,
                LocationChoiceRenderer()
            ).bind(
                String::class.java,
                LocationHeaderRenderer()
            )
            .rendererBuilder
    }
}
