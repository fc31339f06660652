/*
 * Holds one order-history row as Gson reads it, and answers two display questions: whether the
 * pickup time lies more than an hour behind, and which address to show.
 */
package com.dordario.clickdishes.models.order

import app.util.DateTimeUtil
import com.google.gson.annotations.SerializedName

/**
 * One row of the order history.
 */
class BaseOrder(
    @SerializedName("Id") val id: Int,
    @SerializedName("Status") var status: String?,
    @SerializedName("SendDate") val sendDate: String,
    @SerializedName("Currency") var currency: String?,
    @SerializedName("ShortCode") val shortCode: String?,
    @SerializedName("Name") val name: String,
    @SerializedName("Url") val url: String?,
    @SerializedName("Price") val price: Float,
    @SerializedName("Message") val message: String?,
    @SerializedName("Dishes") val dishes: List<String>?,
    @SerializedName("RestaurantIsFoodTruck") val restaurantIsFoodTruck: Int,
    @SerializedName("PickupTime") val pickupTime: String?,
    @SerializedName("Address") val address: String?
) {
    fun hasPassedPickupTimeOneHour(): Boolean {
        // Without a pickup time the answer is always false.
        val time = pickupTime ?: return false
        // The time until pickup must fall below -3,600,000 ms, so exactly minus one hour still
        // gives false.
        return DateTimeUtil.millisecondsUntil(time) < -60 * 60 * 1000L
    }

    /**
     * A null address shows as an empty string.
     */
    fun displayedAddress(): String = address.orEmpty()
}
