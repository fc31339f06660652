/*
 * Builds the rows of the order summary list in a fixed order: optional schedule info (PickupTime),
 * then the order's dishes or a type 0 placeholder when the cart is empty, then the OrderModel
 * itself as the last row. Renderers are picked per row by SummaryRendererBuilderProvider.
 * updateSummary clears and rebuilds every row, while updateOrderDishes and updateOrder rewrite
 * rows in place. removeDish keeps the placeholder in step with the dish rows. updateOrder relies
 * on the order staying the last row.
 */
package com.dordario.clickdishes.ui.orders.adapters

import app.data.RestaurantManager
import app.util.DateTimeUtil
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.restaurant.BusinessHours
import com.dordario.clickdishes.ui.orders.renderers.PickupTime
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererContent
import java.util.Locale

class SummaryAdapter(private val order: OrderModel) :
        RendererAdapter<Any>(SummaryRendererBuilderProvider(order).rendererBuilder) {

    companion object {}

    /**
     * The first layout never includes schedule info; only updateSummary adds a PickupTime row.
     */
    init {
        val cartItems = order.cartItems
        if (cartItems.isEmpty()) {
            // Type 0 item, rendered by the empty dish renderer
            addAndNotify(RendererContent(null, 0))
        } else {
            addAllAndNotify(cartItems)
        }
        addAndNotify(order)
    }

    /**
     * Gives null when the scheduling flag is 0. Otherwise it returns currentScheduledInfo as is,
     * or builds a PickupTime that is kept only if it has a usable note or business hours that make
     * pickup available soon.
     */
    private fun getScheduleTimeInfo(order: OrderModel): PickupTime? {
        if (order.restaurantScheduledOrderSupported == 0) {
            return null
        }
        order.currentScheduledInfo?.let { return it }

        val pickupTime = PickupTime(order.id, order.isHost, order.estimation)
        val businessHours: Array<BusinessHours> = if (order.isHost) {
            // For a host, hours come from the order, or else from RestaurantManager's cached
            // restaurant, and only when that restaurant's id matches the order's restaurantId.
            if (order.restaurantBusinessHours == null) {
                val restaurant = RestaurantManager.restaurant
                if (restaurant == null || restaurant.id != order.restaurantId) {
                    return null
                }
                if (RestaurantManager.restaurant?.hours == null) {
                    return null
                }
                RestaurantManager.restaurant?.hours!!
            } else {
                val restaurant = RestaurantManager.restaurant
                if (restaurant != null && restaurant.id == order.restaurantId) {
                    if (RestaurantManager.restaurant?.hours == null) {
                        // Fills the shared cached restaurant's missing hours from the order, so
                        // later reads of RestaurantManager see them too.
                        RestaurantManager.restaurant!!.hours = order.restaurantBusinessHours
                    }
                }
                order.restaurantBusinessHours!!
            }

        } else {
            // A non-host gets schedule info only for "SCHEDULED" pickups with a non-blank
            // pickupTime; a null or blank time becomes "", which yields null.
            if (order.pickupTimeType == "SCHEDULED") {
                val time = order.pickupTime?.takeIf { it.isNotBlank() }?.run {
                    DateTimeUtil.formatTime(this, Locale.getDefault())
                } ?: ""
                pickupTime.pickupNote = time
                if (pickupTime.pickupNote.isNotEmpty()) {
                    return pickupTime
                }
            } else {
                return null
            }
            return null
        }

        // Both host branches end here; the row is shown only if isPickupAvailableSoon accepts
        // these hours.
        pickupTime.setBusinessHours(businessHours)
        if (pickupTime.isPickupAvailableSoon()) {
            return pickupTime
        }
        return null
    }

    /**
     * If no OrderDish remains after removeAndNotify(dish), the type 0 placeholder goes where the
     * dishes were, after any schedule info.
     */
    fun removeDish(dish: OrderDish) {
        removeAndNotify(dish)
        if (isEmpty()) {
            // isEmpty counts only OrderDish rows, so the placeholder and the order row never stop
            // it from being added.
            addAndNotify(if (collection.firstOrNull() is PickupTime) 1 else 0, RendererContent(null, 0))
        }
    }

    /**
     * Replaces each OrderDish row whose id is in the new cart. It never adds or removes rows. One
     * range notification then covers everything from the first to the last match, so matches at 1
     * and 3 give notifyItemRangeChanged(1, 3), which also refreshes row 2.
     */
    fun updateOrderDishes(order: OrderModel) {
        val orderDishes = order.cartItems
        var startPos = -1
        var endPos = -1
        for (i in 0 until itemCount) {
            val item = collection[i]
            if (item is OrderDish) {
                for (dish in orderDishes) {
                    if (dish.id == item.id) {
                        update(i, dish)
                        startPos = if (startPos == -1) i else startPos
                        endPos = if (i > endPos) i else endPos
                        break
                    }
                }
            }
        }
        if (startPos > -1 && endPos >= startPos) {
            notifyItemRangeChanged(startPos, endPos - startPos + 1)
        }
    }


    fun updateOrder(order: OrderModel) {
        // The last index must hold the OrderModel, as the init block and updateSummary both add it
        // last.
        updateAndNotify(itemCount - 1, order, order)
    }

    fun isEmpty(): Boolean {
        val filteredData = collection.filterIsInstance<OrderDish>()
        return filteredData.isEmpty()
    }

    fun updateSummary(order: OrderModel) {
        // Clears every row first, so the list always ends up in the same order as the first
        // layout.
        removeAllAndNotify(collection)
        val scheduleTimeInfo = getScheduleTimeInfo(order)
        if (scheduleTimeInfo != null) {
            addAndNotify(scheduleTimeInfo)
        }
        val cartItems = order.cartItems
        if (cartItems.isEmpty()) {
            addAndNotify(RendererContent(null, 0))
        } else {
            addAllAndNotify(cartItems)
        }
        addAndNotify(order)
    }
}
