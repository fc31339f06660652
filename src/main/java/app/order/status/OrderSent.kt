/*
 * Content item for the first timeline row, bound to OrderSentRenderer and holding the order it
 * shows.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class OrderSent(
        val order: OrderModel? = null
) {
    // Any two instances count as equal
    override fun equals(other: Any?): Boolean {
        if (other is OrderSent) {
            return true
        }
        return super.equals(other)
    }
}
