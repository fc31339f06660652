package app.friends.events

/**
 * Carries only the id of the friend to remove.
 */
data class UnfriendEvent(val friendId: Int)
