/*
 * Gson body that submits an order with its promo code, tip, pickup time and optional payment
 * token, adding the device location only for delivery orders.
 */
package com.dordario.clickdishes.network.request

import app.data.LocationManager
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.google.gson.annotations.SerializedName

class SendOrderRequest(order: OrderModel, paymentToken: String?) {
    
    @SerializedName("orderId")
    val id = order.id
    
    @SerializedName("promoCodeId")
    val promoCode = order.promoCodeId
    
    @SerializedName("tip")
    val tip = order.tipAmount
    
    @SerializedName("pickupTimeType")
    val pickupTimeType = order.pickupTimeType
    
    @SerializedName("pickupTime")
    val pickupTime = order.pickupTime

    @SerializedName("paymentToken")
    val token = paymentToken

    @SerializedName("deliveryTenantId")
    private val deliveryId = order.deliveryId

    /**
     * Relies on deliveryId being initialised above it; for pickup orders, or when no current
     * location is known, this is null.
     */
    @SerializedName("currentLocation")
    private val location = if (deliveryId != null) {
        LocationManager.currentLocation?.let { (latitude, longitude) ->
            Location(latitude, longitude)
        }
    } else {
        null
    }
    
    @SerializedName("specialRequest")
    val specialRequest = OrderManager.hostSpecialRequestPair?.let {
        // Compared against this request's id, so the special request is sent only with the order
        // it was stored for.
        if (it.first == id) {
            it.second
        } else {
            null
        }
    }

    private class Location(
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double
    )
}
