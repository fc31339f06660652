package app.order.status

import com.pedrogomez.renderers.RendererBuilder

class OrderRendererBuilderFactory : RendererBuilder.a_2<Any> {

    /**
     * Every row class built in OrderStatusAdapter.getContents needs an entry here keyed by its
     * class, or it has no renderer.
     */
    override fun getRendererBuilder(): RendererBuilder<Any> {
        val prototypes = RendererBuilder.create<Any>()
            .a(OrderSent::class.java, OrderSentRenderer())
            .a(OrderAccepted::class.java, AcceptedOrderRenderer())
            .a(OrderPreparing::class.java, PreparingOrderRenderer())
            .a(GroupOrderRenderer.GroupOrder::class.java, GroupOrderRenderer())
            .a(RunnerInstructions::class.java, OutForDeliveryItem())
            .a(PickupInstructions::class.java, ReadyForPickupItem())
            .a(CompletedOrder::class.java, CompletedOrderRenderer())
            .a(RejectedOrder::class.java, OrderRejectedRenderer())

        return prototypes.rendererBuilder
    }

}
