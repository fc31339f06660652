/*
 * Keeps the user's order history as one in-memory list, loaded from preferences storage when the
 * object is first used. Each public change path ends the same way: insertOrUpdateOrder with
 * isSettingList false, insertOrUpdateBaseOrders and updateOrderStatus all drop orders whose status
 * is "canceled" or "cancelled", then sort by sendDate with the latest first. They then save the
 * whole list back to preferences and call every registered listener.
 */
package app.data

import com.dordario.clickdishes.models.order.BaseOrder

object OrderHistoryManager {
    /**
     * At init this list is still empty, so the initial load notifies no one.
     */
    private val listeners = arrayListOf<OrderHistoryListener>()

    /**
     * Replaced wholesale only by loading and otherwise changed in place; callers can read it but
     * not reassign it.
     */
    var orders: ArrayList<BaseOrder> = ArrayList()
        private set

    init {
        loadOrderHistoryFromSharedPreferences()
    }

    /**
     * Nothing is saved after the clear itself; the batch insert saves and notifies once, so an
     * empty ordersToSet leaves an empty saved history.
     */
    fun resetOrderHistory(ordersToSet: List<BaseOrder>) {
        orders.clear()

        insertOrUpdateBaseOrders(ordersToSet)
    }


    // region Update order history
    fun insertOrUpdateOrder(order: BaseOrder, isSettingList: Boolean) {
        // Every entry whose id matches is overwritten by the new order. If none match, the order
        // is appended at the end and only moves into place after the sort below.
        var orderIndices = findOrderIndicesByOrderId(order.id)

        if (orderIndices.isNotEmpty()) {
            for (orderIndex in orderIndices) {
                orders[orderIndex] = order
            }
        } else {
            orders.add(order)
        }

        // With isSettingList true the order is only placed in the list. The batch caller runs the
        // removal, sort, save and notify once after its loop instead of once per order.
        if (!isSettingList) {
            orders.removeAll(orders.filter {
                it.status == "canceled" || it.status == "cancelled"
            })

            if (orders.size > 1) {
                // The arguments are swapped, so the order is descending by sendDate; compareValues
                // ranks null below any value, so orders without a sendDate end up last.
                orders.sortWith(kotlin.Comparator { first, second ->
                    compareValues(second.sendDate, first.sendDate)
                })
            }

            saveOrderHistoryToSharedPreferences()

            for (listener in listeners) {
                listener.onOrderHistoryChanged()
            }
        }
    }

    /**
     * Example: two incoming orders, one of them canceled, give one save and one notification, and
     * the canceled one is removed even though it was just inserted.
     */
    fun insertOrUpdateBaseOrders(ordersToSet: List<BaseOrder>) {
        for (order in ordersToSet) {
            insertOrUpdateOrder(order, true)
        }

        orders.removeAll(orders.filter {
            it.status == "canceled" || it.status == "cancelled"
        })

        if (orders.size > 1) {
            orders.sortWith(kotlin.Comparator { first, second ->
                compareValues(second.sendDate, first.sendDate)
            })
        }

        saveOrderHistoryToSharedPreferences()

        for (listener in listeners) {
            listener.onOrderHistoryChanged()
        }
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        // The status is set on the stored objects themselves. An unknown orderId changes nothing
        // but still re-sorts, saves and notifies.
        val ordersToUpdate = findOrdersByOrderId(orderId)

        for (orderToUpdate in ordersToUpdate) {
            orderToUpdate.status = status

            orders[orders.indexOf(orderToUpdate)] = orderToUpdate
        }

        orders.removeAll(orders.filter {
            it.status == "canceled" || it.status == "cancelled"
        })

        if (orders.size > 1) {
            orders.sortWith(kotlin.Comparator { first, second ->
                compareValues(second.sendDate, first.sendDate)
            })
        }

        saveOrderHistoryToSharedPreferences()

        for (listener in listeners) {
            listener.onOrderHistoryChanged()
        }
    }
    // endregion


    private fun findOrdersByOrderId(orderId: Int): List<BaseOrder> {
        return orders.filter { it.id == orderId }
    }

    private fun findOrderIndicesByOrderId(orderId: Int): MutableList<Int> {
        return findOrdersByOrderId(orderId).map { orders.indexOf(it) }.toMutableList()
    }

    // region Local storage
    fun saveOrderHistoryToSharedPreferences() {
        AppSession.instance.preferences.saveOrderHistory(orders)
    }

    fun loadOrderHistoryFromSharedPreferences() {
        // A null result from storage becomes an empty list.
        orders = ArrayList(AppSession.instance.preferences.loadOrderHistory() ?: listOf())

        for (order in orders) {
            // Orders stored without a currency get "CAD" in memory only; they are not saved back
            // here.
            if (order.currency.isNullOrBlank()) {
                order.currency = "CAD"
            }
        }

        for (listener in listeners) {
            listener.onOrderHistoryChanged()
        }
    }
    // endregion


    // region Setup listener
    fun addListener(listener: OrderHistoryListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OrderHistoryListener) {
        listeners.remove(listener)
    }

    interface OrderHistoryListener {
        fun onOrderHistoryChanged()
    }
    // endregion
}
