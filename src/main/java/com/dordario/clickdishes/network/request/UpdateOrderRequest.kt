package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * Sent with nulls kept, so a null deliveryTenantId clears the delivery.
 */
class UpdateOrderRequest(@SerializedName("deliveryTenantId") val deliveryId: String?)
