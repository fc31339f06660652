package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class UnfriendRequest(@SerializedName("friendId") val friendId: Int)
