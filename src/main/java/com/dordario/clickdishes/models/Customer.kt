package com.dordario.clickdishes.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A signed-in customer.
 */
class Customer(
    @SerializedName("Id") val id: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("FullPhoneNumber") val fullPhoneNumber: String?,
    @SerializedName("ImageUrl") val imageUrl: String?,
    @SerializedName("Email") var email: String?,
    @SerializedName("Language") var language: String?,
    @SerializedName("RewardPoints") val rewardPoints: Int
) : Serializable
