package app.friends.events

import com.dordario.clickdishes.models.friends.Friend

/**
 * Carries the full Friend being removed from the current selection.
 */
data class DeselectFriendEvent(val friend: Friend)
