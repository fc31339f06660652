package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * verificationType is "sms", or "" for the default channel.
 */
class VerificationRequest(
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("countryCode") val countryCode: String,
    @SerializedName("verificationType") val verificationType: String
)
