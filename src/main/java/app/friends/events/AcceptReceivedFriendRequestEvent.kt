package app.friends.events

import com.dordario.clickdishes.models.friends.Friend

/**
 * Carries the full Friend, not just an id, for the accepted request.
 */
data class AcceptReceivedFriendRequestEvent(val friend: Friend)
