package com.dordario.clickdishes.network.response

import com.dordario.clickdishes.models.rewards.RewardHistory
import com.google.gson.annotations.SerializedName

/**
 * history and earn are only filled when asked for.
 */
class RewardsResponse(
    @SerializedName("Points") val points: Int,
    @SerializedName("History") val history: List<RewardHistory>?,
    @SerializedName("Earn") val earn: List<Earn>?
) {
    class Earn(
        @SerializedName("Title") val title: String,
        @SerializedName("Description") val description: String
    )
}
