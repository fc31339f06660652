package com.dordario.clickdishes.models.friends

/**
 * A friend already invited to an order; inviteStatus is the status text as shown.
 */
class InvitedFriend(private val friend: Friend, val orderId: Int, val inviteStatus: String) : Comparable<InvitedFriend> {
    val friendId: Int = friend.friendId
    val displayName: String = friend.displayName
    val tags: String? = friend.tags
    val displayPictureSet: DisplayPictureSet? = friend.displayPictureSet

    fun toFriend(): Friend = friend

    override fun compareTo(other: InvitedFriend): Int = friend.compareTo(other.friend)
}
