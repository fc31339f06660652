package app.order.status

import androidx.recyclerview.widget.DiffUtil
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.pedrogomez.renderers.RendererAdapter

class OrderStatusAdapter : RendererAdapter<Any>(
    OrderRendererBuilderFactory().getRendererBuilder()
) {

    init {
        // The initial rows come from OrderManager.order when the adapter is built.
        setOrder(OrderManager.order)
    }

    /**
     * Returns rows in display order, and a null order gives an empty list. A rejected order gets
     * only OrderSent followed by RejectedOrder. Example: a pending pickup order that is not
     * scheduled and has one pending guest gives OrderSent, GroupOrder("pending"), OrderAccepted,
     * PickupInstructions, CompletedOrder.
     */
    private fun getContents(order: OrderModel?): ArrayList<Any> {
        val items = ArrayList<Any>()

        if (order == null) {
            return items
        }

        // A guest whose flags match more than one filter shows up in each matching group.
        val guestsPending = order.groupOrders?.filter { it.isPending }.orEmpty()
        val
                guestsAccepted = order.groupOrders?.filter { it.isAccepted || it.isCompleted }.orEmpty()
        val guestsRejected = order.groupOrders?.filter { it.isRejected }.orEmpty()

        items.add(OrderSent(order))

        if (guestsPending.isNotEmpty() && !order.isRejected) items.add(GroupOrderStatusRenderer.GroupOrder("pending", order, guestsPending))
        if (!order.isRejected) items.add(OrderAccepted(order))
        if (guestsAccepted.isNotEmpty() && !order.isRejected) items.add(GroupOrderStatusRenderer.GroupOrder("accepted", order, guestsAccepted))
        if (guestsRejected.isNotEmpty() && !order.isRejected) items.add(GroupOrderStatusRenderer.GroupOrder("rejected", order, guestsRejected))

        if (!order.isRejected && order.isScheduledOrder) {
            items.add(OrderPreparing(order))
        }

        // An order in none of these states that is also not rejected gets no instructions or
        // completion row.
        if (order.isPending || order.isAccepted || order.isPreparing || order.isCompleted) {
            if (order.usingDelivery()) {
                items.add(RunnerInstructions(order))
            }

            items.add(PickupInstructions(order))
            items.add(CompletedOrder(order))
        } else if (order.isRejected) {
            items.add(RejectedOrder(order))
        }

        return items
    }

    fun setOrder(order: OrderModel?) {
        val newItems = getContents(order)
        // The diff is fully calculated before the item list is cleared and refilled, and
        // dispatchUpdatesTo runs only after the list holds newItems.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // New list size
            override fun getNewListSize(): Int {
                return newItems.size
            }

            // Old list size
            override fun getOldListSize(): Int {
                return collection.size
            }

            // Whether both positions hold the same kind of row
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val item1 = collection[oldItemPosition]
                val item2 = newItems[newItemPosition]
                when {
                    item1 is OrderSent && item2 is OrderSent ->
                        return true
                    item1 is OrderAccepted && item2 is OrderAccepted ->
                        return true
                    item1 is OrderPreparing && item2 is OrderPreparing ->
                        return true
                    item1 is GroupOrderStatusRenderer.GroupOrder && item2 is GroupOrderStatusRenderer.GroupOrder ->
                        return true
                    item1 is RunnerInstructions && item2 is RunnerInstructions ->
                        return true
                    item1 is PickupInstructions && item2 is PickupInstructions ->
                        return true
                    item1 is RejectedOrder && item2 is RejectedOrder ->
                        return true
                    (item1 is PickupInstructions || item1 is RejectedOrder)
                            && (item2 is PickupInstructions || item2 is RejectedOrder) ->
                        return true // hack
                    item1 is CompletedOrder && item2 is CompletedOrder ->
                        return true
                    else -> return false
                }
            }

            // Whether the row's data is unchanged
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val item1 = collection[oldItemPosition]
                val item2 = newItems[newItemPosition]

                // Pairs that return false always count as changed and rebind on every setOrder.
                // Other pairs compare the wrapped data.
                when {
                    item1 is OrderSent && item2 is OrderSent ->
                        return item1.order == item2.order
                    item1 is OrderAccepted && item2 is OrderAccepted ->
                        return false
                    item1 is OrderPreparing && item2 is OrderPreparing ->
                        return false
                    item1 is GroupOrderStatusRenderer.GroupOrder && item2 is GroupOrderStatusRenderer.GroupOrder ->
                        return item1.status == item2.status && item1.orders == item2.orders
                    item1 is PickupInstructions && item2 is PickupInstructions ->
                        return false
                    item1 is RejectedOrder && item2 is RejectedOrder ->
                        return item1.order == item2.order
                    item1 is CompletedOrder && item2 is CompletedOrder ->
                        return false
                    else -> return false
                }
            }
        }).also {
            collection.clear()
            collection.addAll(newItems)
            it.dispatchUpdatesTo(this)
        }
    }

}
