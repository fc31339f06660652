package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * Only the fields given are changed. imageUrl carries the new photo as Base64.
 */
class UpdateProfileRequest(
    @SerializedName("language") val language: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
