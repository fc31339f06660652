/*
 * Content item for the pickup row, holding its order and bound to ReadyForPickupItem by the
 * factory.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class PickupInstructions(
        val order: OrderModel? = null
) {
    // Any two instances count as equal
    override fun equals(other: Any?): Boolean {
        if (other is PickupInstructions) {
            return true
        }
        return super.equals(other)
    }
}
