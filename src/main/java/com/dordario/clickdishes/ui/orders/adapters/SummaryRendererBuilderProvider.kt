/*
 * Chooses a renderer for each summary row: RendererContent with type 0 goes to EmptyDishRenderer,
 * PickupTime to ScheduleTimeRenderer, OrderDish to DishRenderer and OrderModel to
 * OrderSummaryRenderer. DishRenderer is built once with the order's restaurant, so every dish row
 * shares that instance's settings.
 */
package com.dordario.clickdishes.ui.orders.adapters

import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.ui.orders.renderers.DishRenderer
import com.dordario.clickdishes.ui.orders.renderers.EmptyDishRenderer
import com.dordario.clickdishes.ui.orders.renderers.OrderSummaryRenderer
import com.dordario.clickdishes.ui.orders.renderers.PickupTime
import com.dordario.clickdishes.ui.orders.renderers.ScheduleTimeRenderer
import com.pedrogomez.renderers.RendererBuilder

class SummaryRendererBuilderProvider(private val order: OrderModel) : RendererBuilder.BaseRendererBuilder<Any> {
    override fun getRendererBuilder(): RendererBuilder<Any> {

        return RendererBuilder.create<Any>().bind(0, EmptyDishRenderer()).bind(PickupTime::class.java, ScheduleTimeRenderer())
                .bind(OrderDish::class.java, DishRenderer(order.restaurant, true))
                .bind(OrderModel::class.java, OrderSummaryRenderer()).rendererBuilder
    }
}
