/*
 * Holds an optional order, yet every instance equals every other and hashes to zero, whatever the
 * order.
 */
package app.order.status

import com.dordario.clickdishes.models.order.OrderModel

data class RunnerInstructions(val order: OrderModel? = null) {

    override fun equals(other: Any?): Boolean {

        if (other is RunnerInstructions) {
            return true
        }

        return super.equals(other)
    }

    override fun hashCode(): Int = 0
}
