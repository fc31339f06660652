/*
 * Gson request body for an Alipay order, taking the customer id from the current session and the
 * pickup time and tip from the given order.
 */
package com.dordario.clickdishes.network.request

import app.data.AppSession
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.google.gson.annotations.SerializedName

/**
 * Alipay
 */
class AlipayOrderRequest(order: OrderModel) {
    @SerializedName("customerId")
    val customerId: String = AppSession.currentCustomer.id.toString()

    @SerializedName("pickupTimeType")
    val pickupTimeType = order.pickupTimeType

    @SerializedName("pickupTime")
    val pickupTime = order.pickupTime

    @SerializedName("tip")
    val tip = order.tipAmount

    @SerializedName("specialRequest")
    val specialRequest = OrderManager.hostSpecialRequestPair?.let {
        // The stored pair is keyed by order id, so a special request recorded for another order
        // gives null here.
        if (it.first == order.id) {
            it.second
        } else {
            null
        }
    }
}
