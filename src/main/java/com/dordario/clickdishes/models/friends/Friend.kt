/*
 * Holds one friend record read by Gson from the capitalised JSON keys, can be passed whole as
 * Serializable, and sorts by display name.
 */
package com.dordario.clickdishes.models.friends

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson can leave a non-null field such as displayName null when its key is missing from the JSON.
 */
data class Friend(
    @SerializedName("FriendId") val friendId: Int,
    @SerializedName("CustomerId") val customerId: Int,
    @SerializedName("CustomerFriendId") val customerFriendId: Int,
    @SerializedName("FirstName") val firstName: String,
    @SerializedName("LastName") val lastName: String?,
    @SerializedName("DisplayName") val displayName: String,
    @SerializedName("Tags") val tags: String?,
    @SerializedName("EffectiveSince") val effectiveSince: String,
    @SerializedName("DisplayPicture") val displayPicture: String?,
    @SerializedName("DisplayPictureSet") val displayPictureSet: DisplayPictureSet?
) : Serializable, Comparable<Friend> {
    // Returns a copy of this friend with only the tags replaced.
    fun copy(tags: String?): Friend {
        // Arguments are positional, so their order must match the primary constructor, and a field
        // added there must be added here too.
        return Friend(
            friendId, customerId, customerFriendId, firstName, lastName, displayName, tags, effectiveSince,
            displayPicture, displayPictureSet
        )
    }

    override fun compareTo(other: Friend): Int {
        // String order is case-sensitive, so "Zoe" sorts before "adam". Two friends with equal
        // display names compare as 0 even when their other fields differ.
        return compareValues(displayName, other.displayName)
    }
}
