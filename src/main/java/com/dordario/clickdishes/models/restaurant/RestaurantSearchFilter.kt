package com.dordario.clickdishes.models.restaurant

/**
 * Null leaves a filter off. distance is the longest walk, as the search takes it.
 */
class RestaurantSearchFilter(minimumRating: Int?, maxDuration: Int?, val isVegetarian: Boolean?) {
    val rating: Int? = minimumRating
    val distance: Int? = maxDuration
}
