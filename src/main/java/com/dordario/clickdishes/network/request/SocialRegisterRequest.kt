package com.dordario.clickdishes.network.request

import com.dordario.clickdishes.network.RegisterCustomer
import com.google.gson.annotations.SerializedName

/**
 * Registers the phone that the verification token vouches for, with WeChat's sign-in code where there is one.
 */
class SocialRegisterRequest(user: RegisterCustomer) {
    @SerializedName("token") val token = user.token
    @SerializedName("phoneNumber") val phoneNumber = user.phoneNumber
    @SerializedName("countryCode") val countryCode = user.countryCode
    @SerializedName("weixinCode") val weixinCode = user.weixinCode
}
