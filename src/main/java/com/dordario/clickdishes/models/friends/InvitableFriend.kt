/*
 * Wraps a friend record with a mutable isSelected flag, converting to and from Friend and sorting
 * by display name; Gson reads the JSON into it using the capitalised keys.
 */
package com.dordario.clickdishes.models.friends

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InvitableFriend(
    @SerializedName("FriendId") val friendId: Int,
    @SerializedName("CustomerId") val customerId: Int,
    @SerializedName("CustomerFriendId") val customerFriendId: Int,
    @SerializedName("FirstName") val firstName: String,
    @SerializedName("LastName") val lastName: String?,
    @SerializedName("DisplayName") val displayName: String,
    @SerializedName("Tags") val tags: String?,
    @SerializedName("EffectiveSince") val effectiveSince: String,
    @SerializedName("DisplayPicture") val displayPicture: String?,
    @SerializedName("DisplayPictureSet") val displayPictureSet: DisplayPictureSet?,
    var isSelected: Boolean
):Serializable, Comparable<InvitableFriend> {
    /**
     * Copies each Friend field by position, so the argument order must follow the primary
     * constructor's parameter order.
     */
    constructor(friend: Friend, isSelected: Boolean):
            this(
                friend.friendId,
                friend.customerId,
                friend.customerFriendId,
                friend.firstName,
                friend.lastName,
                friend.displayName,
                friend.tags,
                friend.effectiveSince,
                friend.displayPicture,
                friend.displayPictureSet,
                isSelected
            )

    /**
     * Drops isSelected, so InvitableFriend(friend, true).toFriend() gives back a Friend with the
     * same ten field values as the original.
     */
    fun toFriend():Friend{
        return Friend(
            friendId, customerId,customerFriendId, firstName, lastName, displayName,
            tags, effectiveSince, displayPicture, displayPictureSet
        )
    }

    /**
     * String.compareTo is case-sensitive by code point, so "Zoe" sorts before "adam", and two
     * friends with equal display names compare as 0.
     */
    override fun compareTo(other: InvitableFriend): Int {
        return this.displayName.compareTo(other.displayName)
    }
}
