package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * tags is comma-joined.
 */
class TagFriendRequest(
    @SerializedName("customerFriendId") val customerFriendId: Int,
    @SerializedName("tags") val tags: String
)
