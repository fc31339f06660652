package com.dordario.clickdishes.network.response

import com.dordario.clickdishes.models.friends.Friend
import com.google.gson.annotations.SerializedName

class FriendsResponse(@SerializedName("Friends") val friends: List<Friend>)
