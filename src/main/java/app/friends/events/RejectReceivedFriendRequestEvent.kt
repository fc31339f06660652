/*
 * Event value carrying only the id of the rejected request.
 */
package app.friends.events

data class RejectReceivedFriendRequestEvent(val friendId: Int)
