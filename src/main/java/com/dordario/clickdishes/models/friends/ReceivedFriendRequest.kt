/*
 * A received friend request as Gson reads it: the request's id, the sender's friend id and name,
 * and an optional picture.
 */
package com.dordario.clickdishes.models.friends

import com.google.gson.annotations.SerializedName

class ReceivedFriendRequest(
    @SerializedName("RequestId") val requestId: Int,
    @SerializedName("FriendId") val friendId: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("DisplayPicture") val displayPicture: String?
)
