package com.dordario.clickdishes.models.status

import com.google.gson.annotations.SerializedName

/**
 * The customer's own referral code and the points a referral earns.
 */
class ReferralInfo(
    @SerializedName("ReferralCode") val referralCode: String,
    @SerializedName("ReferralPoints") val referralPoints: Int
)
