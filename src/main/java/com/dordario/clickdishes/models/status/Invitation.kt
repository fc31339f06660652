package com.dordario.clickdishes.models.status

import com.dordario.clickdishes.models.order.OrderModel
import com.google.gson.annotations.SerializedName

/**
 * An invitation to join a host's group order. inviteStatus is "pending", "accepted", "rejected" or
 * "changed"; type is the host's pickup time type.
 */
data class Invitation(
    @SerializedName("Id") val id: Int,
    @SerializedName("InviteStatus") val inviteStatus: String,
    @SerializedName("GuestOrderId") val guestOrderId: Int,
    @SerializedName("HostId") val hostId: Int,
    @SerializedName("OrderId") val orderId: Int,
    @SerializedName("PickupTime") val pickupTime: String?,
    @SerializedName("Type") val type: String,
    @SerializedName("Name") val name: String,
    @SerializedName("Restaurant") val restaurant: String
) {
    var orderModel: OrderModel? = null
}
