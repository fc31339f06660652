/*
 * Wraps a non-null order model as a rejected-order list item.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class RejectedOrder(val order: OrderModel)
