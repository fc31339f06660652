package com.dordario.clickdishes.models.rewards

import com.google.gson.annotations.SerializedName

/**
 * One entry of the points history; points is the signed change as shown, e.g. "+120".
 */
class RewardHistory(
    @SerializedName("Description") val description: String,
    @SerializedName("Date") val date: String,
    @SerializedName("Points") val points: String,
    @SerializedName("IsReward") val isReward: Boolean
)
