package com.dordario.clickdishes.network.request.enum_

/**
 * Sent as its query value.
 */
enum class RestaurantSearchSortMethod(private val value: String) {
    DISTANCE("distance"),
    POPULARITY("popularity");

    override fun toString(): String = value
}
