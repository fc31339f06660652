package com.dordario.clickdishes.ui.home.models

import com.dordario.clickdishes.models.restaurant.Restaurant

/**
 * Header and subheader are nullable; restaurants holds the grouped restaurants.
 */
data class CategorizedRestaurants(val header: String?,
                                  val subheader: String?,
                                  val restaurants: ArrayList<Restaurant>)
