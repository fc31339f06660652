/*
 * Turns a raw invitation status string into a localized label read from app resources through the
 * application context that App.AppState holds.
 */
package app.constants

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.app.App

class InviteStatus(private val status: String) {
    companion object {
        val ACCEPTED = "accepted"
        val PENDING = "pending"
        val REJECTED = "rejected"
        val CHANGED = "changed"


    }

    /**
     * Resources are read again on each access, so nothing is cached; the result is never null.
     */
    val translatedStatus: String get() {
        var status = ""

        // Matching uses string equality and is case-sensitive. An unlisted status leaves the empty
        // string.
        when (this.status) {
            InviteStatus.PENDING ->
                status = App.AppState.application.applicationContext.getString(R.string.invitation_pending)

            InviteStatus.REJECTED ->
                status = App.AppState.application.applicationContext.getString(R.string.invitation_rejected)

            // CHANGED shares the accepted label, so "changed" and "accepted" show the same text.
            InviteStatus.ACCEPTED, CHANGED ->
                status = App.AppState.application.applicationContext.getString(R.string.invitation_accepted)
        }

        return status
    }

}
