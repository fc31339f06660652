package com.dordario.clickdishes.network.response

import com.dordario.clickdishes.models.Customer
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A signed-in customer and the token that authorises the session's calls.
 */
class LoginResponse(
    @SerializedName("Token") val token: String?,
    @SerializedName("Email") val email: String?,
    @SerializedName("Customer") val customer: Customer?
) : Serializable
