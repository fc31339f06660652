package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class RatingRequest(
    @SerializedName("rating") val rating: Float,
    @SerializedName("review") val review: String
)
