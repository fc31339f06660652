/*
 * Wraps an optional order as the list item for the completed-order status step.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class CompletedOrder(val order: OrderModel? = null)
