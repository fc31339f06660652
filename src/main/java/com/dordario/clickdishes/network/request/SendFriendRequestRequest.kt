package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class SendFriendRequestRequest(@SerializedName("friendId") val friendId: Int)
