/*
 * Marks the preparing step; any two OrderPreparing instances compare equal, whatever order they
 * hold.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class OrderPreparing(val order: OrderModel? = null) {
    override fun equals(other: Any?) = when (other is OrderPreparing) {
        true -> true
        false -> super.equals(other)
    }
}
