package com.dordario.clickdishes.network.response

import com.google.gson.annotations.SerializedName

/**
 * The token vouches for the verified phone when it registers.
 */
class VerifyPhoneResponse(@SerializedName("Token") val token: String?)
