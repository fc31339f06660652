package com.dordario.clickdishes.network.response

import com.google.gson.annotations.SerializedName

class VersionResponse(
    @SerializedName("RequiredVersion") val requiredVersion: String,
    @SerializedName("RecommendedVersion") val recommendedVersion: String
)
