/*
 * Marks the accepted step; any two OrderAccepted instances compare equal, whatever order they
 * hold.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class OrderAccepted(val order: OrderModel? = null) {
    override fun equals(other: Any?) = when (other is OrderAccepted) {
        true -> true
        false -> super.equals(other)
    }
}
