package com.dordario.clickdishes.network.response

import com.google.gson.annotations.SerializedName

class ReferralRewardsResponse(
    @SerializedName("HasReward") private val reward: Boolean,
    @SerializedName("Message") val message: String
) {
    fun hasReward(): Boolean = reward
}
