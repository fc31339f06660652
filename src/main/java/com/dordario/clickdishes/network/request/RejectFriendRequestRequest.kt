package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class RejectFriendRequestRequest(@SerializedName("requestId") val requestId: Int)
