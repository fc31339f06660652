package app.events

/**
 * The current order changed to a different one; subscribers read it from OrderManager.
 */
class ActiveOrderEvent
