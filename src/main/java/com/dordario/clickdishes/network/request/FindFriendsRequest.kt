package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

/**
 * An e-mail address or a phone number.
 */
class FindFriendsRequest(@SerializedName("query") val query: String)
