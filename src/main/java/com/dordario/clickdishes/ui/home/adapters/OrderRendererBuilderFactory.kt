/*
 * Supplies the renderer builder for the orders list: an EmptyList item is drawn by an
 * EmptyOrderListRenderer, and an item bound to BaseOrder is drawn by an OrderRenderer that gets
 * the locale passed to the constructor.
 */
package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.EmptyList
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.ui.home.renderers.EmptyOrderListRenderer
import com.dordario.clickdishes.ui.home.renderers.OrderRenderer
import com.pedrogomez.renderers.RendererBuilder
import java.util.Locale

class OrderRendererBuilderFactory(private val locale: Locale) : RendererBuilder.BaseRendererBuilder<Any> {

    override fun getRendererBuilder(): RendererBuilder<Any> {
        return RendererBuilder.create<Any>()
            .bind(EmptyList::class.java,
                    EmptyOrderListRenderer()
            ).bind(BaseOrder::class.java,
                    OrderRenderer(locale))
            .rendererBuilder
    }
}
