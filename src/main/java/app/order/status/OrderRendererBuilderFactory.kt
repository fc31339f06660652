/*
 * Maps each timeline content class to the renderer prototype that draws it. OrderStatusAdapter
 * builds its RendererBuilder from here, and that builder chooses a renderer by the class of each
 * item in the adapter's list.
 */
package app.order.status

import com.pedrogomez.renderers.RendererBuilder

class OrderRendererBuilderFactory : RendererBuilder.BaseRendererBuilder<Any> {

    override fun getRendererBuilder(): RendererBuilder<Any> {
        val prototypes = RendererBuilder.create<Any>()
            .bind(OrderSent::class.java, OrderSentRenderer())
            .bind(OrderAccepted::class.java, AcceptedOrderRenderer())
            .bind(OrderPreparing::class.java, PreparingOrderRenderer())
            .bind(GroupOrderStatusRenderer.GroupOrder::class.java, GroupOrderStatusRenderer())
            .bind(RunnerInstructions::class.java, OutForDeliveryItem())
            .bind(PickupInstructions::class.java, ReadyForPickupItem())
            .bind(CompletedOrder::class.java, CompletedOrderRenderer())
            .bind(RejectedOrder::class.java, RejectedOrderRenderer())

        return prototypes.rendererBuilder
    }

}
