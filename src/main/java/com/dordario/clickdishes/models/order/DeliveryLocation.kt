package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName

/**
 * A place a restaurant delivers to.
 */
data class DeliveryLocation(
    @SerializedName("Id") val id: String,
    @SerializedName("Name") val name: String
)
