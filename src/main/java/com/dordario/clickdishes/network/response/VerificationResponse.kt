package com.dordario.clickdishes.network.response

import com.google.gson.annotations.SerializedName

/**
 * A white-listed number is let through without a code.
 */
class VerificationResponse(@SerializedName("IsWhiteListed") val isWhiteListed: Boolean)
