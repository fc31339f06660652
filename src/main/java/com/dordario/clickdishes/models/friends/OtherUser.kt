package com.dordario.clickdishes.models.friends

import com.google.gson.annotations.SerializedName

/**
 * A user found by e-mail or phone. status is "friend", "not_friend", "request_sent",
 * "request_received_pending" or "request_received_rejected".
 */
class OtherUser(
    @SerializedName("FriendId") val friendId: Int,
    @SerializedName("Status") var status: String,
    @SerializedName("DisplayName") val displayName: String? = null
)
