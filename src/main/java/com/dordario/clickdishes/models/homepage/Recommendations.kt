/*
 * Gson shape of the homepage recommendations: a list of groups, each with an optional title and
 * subtitle and its own list of restaurants.
 */
package com.dordario.clickdishes.models.homepage

import com.dordario.clickdishes.models.restaurant.Restaurant
import com.google.gson.annotations.SerializedName

class Recommendations(@SerializedName("Recommendations") val recommendations: List<Recommendation>) {
    class Recommendation(
        @SerializedName("Title") val title: String?,
        @SerializedName("Subtitle") val subtitle: String?,
        @SerializedName("Restaurants") val restaurants: ArrayList<Restaurant>
    )
}
