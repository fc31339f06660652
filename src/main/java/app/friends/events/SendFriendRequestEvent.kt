package app.friends.events

/**
 * Carries only the target friend id, unlike the Friend-carrying events.
 */
data class SendFriendRequestEvent(val friendId: Int)
