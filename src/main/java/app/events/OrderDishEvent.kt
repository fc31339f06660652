/*
 * Wraps a single OrderDish, exposed as a read-only property.
 */
package app.events

import com.dordario.clickdishes.models.order.OrderDish

class OrderDishEvent(val dish: OrderDish)
