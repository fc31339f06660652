package com.dordario.clickdishes.ui.orders.adapters

import com.dordario.clickdishes.models.order.DeliveryLocation
import com.pedrogomez.renderers.RendererBuilder

/**
 * Builds a [RendererBuilder] using [DeliveryRenderer]
 *
 * @param listener [DeliveryAdapter.OnLocationSelectedListener] Interface to pass the selected locations back
 */
class DeliveryRendererBuilder(private val listener: DeliveryAdapter.OnLocationSelectedListener) : RendererBuilder.BaseRendererBuilder<Any> {

    override fun getRendererBuilder(): RendererBuilder<Any> {
        // A single DeliveryRenderer is created here, and it carries the listener passed to this
        // builder.
        return RendererBuilder.create<Any>().bind(DeliveryLocation::class.java, DeliveryRenderer(listener)).rendererBuilder
    }
}
