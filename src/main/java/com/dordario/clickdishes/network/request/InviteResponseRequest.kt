package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * status is "accepted" or "rejected".
 */
class InviteResponseRequest(@SerializedName("status") val status: String)
