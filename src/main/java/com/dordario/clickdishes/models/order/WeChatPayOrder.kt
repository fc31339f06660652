package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName

/**
 * The fields of the WeChat pay request, signed by the server.
 */
class WeChatPayOrder(
    @SerializedName("AppId") val appId: String,
    @SerializedName("PartnerId") val partnerId: String,
    @SerializedName("PrepayId") val prepayId: String,
    @SerializedName("Package") val packageStr: String,
    @SerializedName("NonceStr") val nonceStr: String,
    @SerializedName("Timestamp") val timestamp: String,
    @SerializedName("Sign") val sign: String
)
