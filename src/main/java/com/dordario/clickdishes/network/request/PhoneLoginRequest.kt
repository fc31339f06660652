package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class PhoneLoginRequest(
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("countryCode") val countryCode: String,
    @SerializedName("verificationCode") val verificationCode: String,
    @SerializedName("deviceId") val deviceId: String?
)
