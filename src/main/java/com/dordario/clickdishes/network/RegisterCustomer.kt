package com.dordario.clickdishes.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The sign-up in progress: the phone that was verified, the token the verification gave and, for a
 * WeChat sign-in, the code that WeChat answered with.
 */
class RegisterCustomer : Serializable {
    @SerializedName("token") var token: String? = null
    @SerializedName("phoneNumber") var phoneNumber: String = ""
    @SerializedName("countryCode") var countryCode: String = ""
    @SerializedName("weixinCode") var weixinCode: String? = null
}
