/*
 * Shows a friend who has already been invited, with the invitation status text, and lets the user
 * cancel a pending invitation. Tapping a row whose status equals the localized pending string
 * opens a dialog. Its confirm button hands the friend to InvitationManager.cancelInvitation
 * together with an InviteFriendsRequest and a CancelInvitationObserver. On success the observer
 * shows a toast and posts InviteCancelledEvent on the bus. Name, tags and picture are set or
 * cleared on every bind, as in the other friend rows.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.data.InvitationManager
import app.events.BusProvider
import app.friends.events.InviteCancelledEvent
import app.util.SmartBrandedToast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.InvitedFriend
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.SwitchableProgressBar
import com.pedrogomez.renderers.Renderer

internal class InvitedFriendRenderer : Renderer<InvitedFriend>() {
    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener {
            // The status is compared with the text of R.string.pending in the current locale. Any
            // other value, including a different spelling, makes the tap do nothing.
            if (content.inviteStatus == context.getString(R.string.pending)) {
                showUpdateInviteDialog()
            }
        }
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_invited_friend, parent, false)
    }

    override fun render(payloads: MutableList<Any>?) {
        rootView.findViewById<TextView>(R.id.name).text = content.displayName

        if (content.tags.isNullOrBlank())
            rootView.findViewById<TextView>(R.id.tags).run {
                visibility = View.GONE
                setText("")
            }
        else
            rootView.findViewById<TextView>(R.id.tags).run {
                visibility = View.VISIBLE
                text = this@InvitedFriendRenderer.context.getString(R.string.format_tags_as_string_list, content.tags)
            }

        if (content.displayPictureSet != null && !content.displayPictureSet!!.optimizedSizeUrl.isBlank()) {
            val request = Glide.with(context)
                .load(content.displayPictureSet!!.optimizedSizeUrl)
            request.apply(RequestOptions().placeholder(R.drawable.ic_user).circleCrop())
            request.transition(DrawableTransitionOptions.withCrossFade())
            request.into(rootView.findViewById<ImageView>(R.id.image))
        } else {
            // A reused row drops the earlier friend's picture (and any load still on its way).
            Glide.with(context).clear(rootView.findViewById<ImageView>(R.id.image))
            rootView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_user)
        }

        // The status text is shown exactly as stored, with no mapping to a resource.
        rootView.findViewById<TextView>(R.id.status).text = content.inviteStatus
    }

    /**
     * This should only be called when the invite status is pending
     */
    private fun showUpdateInviteDialog() {
        (context as? BaseActivity)?.run {
            // run is inline, so these returns leave showUpdateInviteDialog itself. Showing a
            // dialog over a finishing or destroyed activity can fail with a window error. If the
            // context is not a BaseActivity, both checks are skipped.
            if (isFinishing)
                return

            // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed)
                    return
            }
        }

        // The row may be bound to another friend before the dialog or the server answers, so the
        // tapped friend is kept.
        val invitedFriend = content

        AlertDialog.Builder(context).run {
            setMessage(this@InvitedFriendRenderer.context.getString(R.string.update_invitation, invitedFriend.displayName))

            setNegativeButton(
                this@InvitedFriendRenderer.context.getString(R.string.dismiss),
                DismissDialogListener
            )

            setPositiveButton(
                this@InvitedFriendRenderer.context.getString(R.string.cancel_invitation),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        with(InvitationManager) {
                            // Passing true disables input while the request runs, and the activity
                            // also serves as the progress bar. The cast requires the row's context
                            // to be a BaseActivity.
                            cancelInvitation(
                                invitedFriend,
                                InviteFriendsRequest(invitedFriend.toFriend()),
                                CancelInvitationObserver(invitedFriend, true, this@InvitedFriendRenderer.context as BaseActivity)
                            )
                        }
                        // The dialog closes right away; the outcome is reported later by the
                        // observer.
                        dialog.dismiss()
                    }
                }
            )

            show()
        }
    }

    /**
     * The listener holds no state, so one shared object serves the negative button of every
     * dialog.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
    }

    /**
     * Inner, so context is read when the response arrives; the invited friend is the one whose
     * invitation was cancelled, whatever the row shows by then.
     */
    private inner class CancelInvitationObserver(
        private val invitedFriend: InvitedFriend,
        shouldDisableInput: Boolean,
        switchableProgressBar: SwitchableProgressBar
    ) : NetworkObserver<Unit?>(shouldDisableInput, switchableProgressBar) {
        /**
         * Only success is overridden here; other outcomes are left to NetworkObserver's own
         * handling. The toast names the cancelled friend, and the event lets bus subscribers react
         * to the cancellation.
         */
        override fun onSuccess(data: Unit?) {
            SmartBrandedToast.showBrandedToast(
                context as BaseActivity,
                context.getString(R.string.canceled_invitation, invitedFriend.displayName)
            )

            BusProvider.bus.post(InviteCancelledEvent(invitedFriend.toFriend()))
        }
    }
}
