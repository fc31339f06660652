package com.dordario.clickdishes.ui.orders.adapters

import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.ui.orders.renderers.DishRenderer
import com.dordario.clickdishes.ui.orders.renderers.EmptyDishRenderer
import com.dordario.clickdishes.ui.orders.renderers.OrderSummaryRenderer
import com.dordario.clickdishes.ui.orders.renderers.ScheduleTimeInfo
import com.dordario.clickdishes.ui.orders.renderers.ScheduleTimeRenderer
import com.pedrogomez.renderers.RendererBuilder

class SummaryRendererBuilderProvider(private val order: OrderModel) : RendererBuilder.a_2<Any> {
    override fun a(): RendererBuilder<Any> {

        // Type 0 items go to EmptyDishRenderer and the rest are picked by class. DishRenderer
        // keeps the restaurant of the order given here, even if updateSummary later receives
        // another order.
        return RendererBuilder.create<Any>().a(0, EmptyDishRenderer()).a(ScheduleTimeInfo::class.java, ScheduleTimeRenderer())
                .a(OrderDish::class.java, DishRenderer(order.restaurant, true))
                .a(OrderModel::class.java, OrderSummaryRenderer()).a()
    }
}
