package com.dordario.clickdishes.event

/**
 * A dish option was picked or dropped, so the dish total is computed again.
 */
class DishOptionsSelectedEvent
