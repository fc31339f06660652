/*
 * Gson request body that carries a device id, a token and a timestamp under lowercase keys.
 */
package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class DeviceTokenRequest(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("token") val token: String,
    @SerializedName("timestamp") val timestamp: Long
)
