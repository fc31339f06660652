/*
 * Gson body listing friend ids under "contacts", built from one friend or from a list; an empty
 * list gives an empty array.
 */
package com.dordario.clickdishes.network.request

import com.dordario.clickdishes.models.friends.Friend
import com.google.gson.annotations.SerializedName

class InviteFriendsRequest {
    @SerializedName("contacts")
    private val ids = mutableListOf<Int>()
    
    constructor(friend: Friend) {
        ids.add(friend.friendId)
    }
    
    constructor(friends: List<Friend>) {
        friends.forEach {
            ids.add(it.friendId)
        }
    }
    
}
