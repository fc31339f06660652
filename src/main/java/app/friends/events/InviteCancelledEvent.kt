package app.friends.events

import com.dordario.clickdishes.models.friends.Friend

/**
 * Carries the full Friend whose invite was cancelled; equality is by value.
 */
data class InviteCancelledEvent(val friend: Friend)
