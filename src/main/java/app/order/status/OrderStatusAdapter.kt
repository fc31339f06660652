/*
 * Turns the current order into an ordered list of timeline items and feeds it to a RendererAdapter
 * built by OrderRendererBuilderFactory. setOrder builds the new list with getContents and diffs it
 * against the adapter's collection. It then replaces the collection's contents and dispatches the
 * diff, so only the changed rows are notified. The constructor runs this once with
 * OrderManager.order.
 */
package app.order.status

import androidx.recyclerview.widget.DiffUtil
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.pedrogomez.renderers.RendererAdapter

class OrderStatusAdapter : RendererAdapter<Any>(
    OrderRendererBuilderFactory().getRendererBuilder()
) {

    init {
        setOrder(OrderManager.order)
    }

    /**
     * Rows are added in timeline order, and a rejected order drops the guest group rows and the
     * accepted and preparing steps. For example, an accepted, scheduled delivery order with one
     * pending guest and one accepted guest gives eight rows: OrderSent, pending group,
     * OrderAccepted, accepted group, OrderPreparing, RunnerInstructions, PickupInstructions and
     * CompletedOrder.
     */
    private fun getContents(order: OrderModel?): ArrayList<Any> {
        val items = ArrayList<Any>()

        // A null order yields an empty list, so setOrder(null) removes every row.
        if (order == null) {
            return items
        }

        // A null groupOrders becomes an empty list through orEmpty, so no guest rows are added. A
        // completed guest counts as accepted.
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

        // A non-rejected order in none of these states ends after the steps above, with no pickup
        // or completion rows.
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
                // Rows match by class alone, so any two group rows match and are then told apart
                // by their contents. There is one cross pair: a PickupInstructions row and a
                // RejectedOrder row count as the same item, so when an order becomes rejected the
                // pickup row is rebound in place as the rejected row.
                val oldItem = collection[oldItemPosition]
                val newItem = newItems[newItemPosition]
                when {
                    oldItem is OrderSent && newItem is OrderSent ->
                        return true
                    oldItem is OrderAccepted && newItem is OrderAccepted ->
                        return true
                    oldItem is OrderPreparing && newItem is OrderPreparing ->
                        return true
                    oldItem is GroupOrderStatusRenderer.GroupOrder && newItem is GroupOrderStatusRenderer.GroupOrder ->
                        return true
                    oldItem is RunnerInstructions && newItem is RunnerInstructions ->
                        return true
                    oldItem is PickupInstructions && newItem is PickupInstructions ->
                        return true
                    oldItem is RejectedOrder && newItem is RejectedOrder ->
                        return true
                    (oldItem is PickupInstructions || oldItem is RejectedOrder)
                            && (newItem is PickupInstructions || newItem is RejectedOrder) ->
                        return true // hack
                    oldItem is CompletedOrder && newItem is CompletedOrder ->
                        return true
                    else -> return false
                }
            }

            // Whether the row's data is unchanged
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // A false result makes the row rebind. OrderAccepted, OrderPreparing,
                // PickupInstructions, CompletedOrder and RunnerInstructions, which falls to else,
                // rebind on every setOrder. OrderSent and RejectedOrder compare their orders, and
                // group rows compare status and guest list.
                val oldItem = collection[oldItemPosition]
                val newItem = newItems[newItemPosition]

                when {
                    oldItem is OrderSent && newItem is OrderSent ->
                        return oldItem.order == newItem.order
                    oldItem is OrderAccepted && newItem is OrderAccepted ->
                        return false
                    oldItem is OrderPreparing && newItem is OrderPreparing ->
                        return false
                    oldItem is GroupOrderStatusRenderer.GroupOrder && newItem is GroupOrderStatusRenderer.GroupOrder ->
                        return oldItem.status == newItem.status && oldItem.orders == newItem.orders
                    oldItem is PickupInstructions && newItem is PickupInstructions ->
                        return false
                    oldItem is RejectedOrder && newItem is RejectedOrder ->
                        return oldItem.order == newItem.order
                    oldItem is CompletedOrder && newItem is CompletedOrder ->
                        return false
                    else -> return false
                }
            }
        }).also {
            // The diff was computed against the old collection, so its contents are swapped only
            // now, before dispatch. This way the notified rows bind the new items.
            collection.clear()
            collection.addAll(newItems)
            it.dispatchUpdatesTo(this)
        }
    }

}
