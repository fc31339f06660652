/*
 * Request body naming, by its id, the friend request to accept.
 */
package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class AcceptFriendRequestRequest(@SerializedName("requestId") val requestId: Int)
