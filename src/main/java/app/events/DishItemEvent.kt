/*
 * Pairs an order dish with a selected flag in one immutable event.
 */
package app.events

import com.dordario.clickdishes.models.order.OrderDish

class DishItemEvent(val item: OrderDish, val isSelected: Boolean)
