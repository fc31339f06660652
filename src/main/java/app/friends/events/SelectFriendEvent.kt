package app.friends.events

import com.dordario.clickdishes.models.friends.Friend

/**
 * Counterpart of DeselectFriendEvent; carries the full Friend being selected.
 */
data class SelectFriendEvent(val friend: Friend)
