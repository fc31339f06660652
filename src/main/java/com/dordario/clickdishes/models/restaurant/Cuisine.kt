package com.dordario.clickdishes.models.restaurant

import com.google.gson.annotations.SerializedName

/**
 * A kind of food. The rewards category lists the dishes that can be paid with points.
 */
data class Cuisine(
    @SerializedName("Name") val name: String,
    @SerializedName("Image") val image: String,
    @SerializedName("IsRewards") val isRewards: Boolean = false
)
