/*
 * Carries a PickupTime from the orders renderer package as its payload.
 */
package app.events

import com.dordario.clickdishes.ui.orders.renderers.PickupTime

class OrderTimeEvent(val timeInfo: PickupTime)
