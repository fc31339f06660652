package com.dordario.clickdishes.ui.home.models

import com.dordario.clickdishes.models.restaurant.Restaurant

/**
 * Header and subheader are nullable; list holds the grouped restaurants.
 */
data class CategorizedRestaurants(val header: String?,
                                  val subheader: String?,
                                  val list: ArrayList<Restaurant>)
