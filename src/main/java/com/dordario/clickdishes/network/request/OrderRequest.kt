package com.dordario.clickdishes.network.request

import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.order.OutgoingOrderCustomer
import com.google.gson.annotations.SerializedName

/**
 * A new order at the order's restaurant with one customer's first dishes. A join token makes it a
 * guest order in the host's group.
 */
class OrderRequest(
    order: OrderModel,
    @SerializedName("serviceType") val serviceType: Int,
    customer: OutgoingOrderCustomer,
    @SerializedName("generateJoinLink") val generateJoinLink: Boolean,
    @SerializedName("joinToken") val joinToken: String?
) {
    @SerializedName("restaurantId")
    val restaurantId = order.restaurantId

    @SerializedName("customers")
    val customers = listOf(customer)
}
