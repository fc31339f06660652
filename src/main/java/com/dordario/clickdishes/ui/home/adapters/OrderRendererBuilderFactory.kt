package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.EmptyList
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.ui.home.renderers.EmptyOrderListRenderer
import com.dordario.clickdishes.ui.home.renderers.OrderRenderer
import d.i.a.c_2
import java.util.Locale

/**
 * Maps EmptyList items and BaseOrder items to their renderers; the locale given here reaches every
 * OrderRenderer.
 */
class OrderRendererBuilderFactory(private val locale: Locale) : c_2.a_2<Any> {

    override fun a(): c_2<Any> {
        return c_2.c<Any>()
            .a(EmptyList::class.java,
                    EmptyOrderListRenderer()
            ).a(BaseOrder::class.java,
                    OrderRenderer(locale))
            .a()
    }
}
