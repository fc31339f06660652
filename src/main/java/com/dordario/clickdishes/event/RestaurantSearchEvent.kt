package com.dordario.clickdishes.event

/**
 * The restaurant search changed; subscribers read the results from RestaurantManager.
 */
class RestaurantSearchEvent
