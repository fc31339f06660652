/*
 * Shows a friend who can be invited as a row with a checkbox, and reports each selection change on
 * the event bus. The selection lives in the InvitableFriend item's isSelected flag, so render
 * restores the checkbox from it whenever a reused row is bound. Both click paths flip that flag
 * before posting SelectFriendEvent or DeselectFriendEvent with the friend from toFriend. Listeners
 * are attached once per row and read content at click time.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import app.events.BusProvider
import app.friends.events.DeselectFriendEvent
import app.friends.events.SelectFriendEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.InvitableFriend
import com.pedrogomez.renderers.Renderer

internal class InvitableFriendRenderer : Renderer<InvitableFriend>() {
    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener {
            // A tap on the row leaves the CheckBox itself untouched, so the flag is flipped first
            // and the checkbox is then synced to match.
            content.isSelected = !content.isSelected
            updateCheckbox(content.isSelected)

            broadcastSelectionUpdate(content.isSelected)
        }

        rootView?.findViewById<CheckBox>(R.id.checkbox)?.setOnClickListener {
            // A tap on the CheckBox has already toggled its own checked state, so only the item's
            // flag is flipped here and updateCheckbox is not needed.
            content.isSelected = !content.isSelected
            broadcastSelectionUpdate(content.isSelected)
        }
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_invitable_friend, parent, false)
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
                text = this@InvitableFriendRenderer.context.getString(R.string.format_tags_as_string_list, content.tags)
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

        // This runs on every bind, so a reused row does not keep the previous item's checked
        // state.
        updateCheckbox(content.isSelected)
    }

    private fun updateCheckbox(isSelected: Boolean) {
        rootView.findViewById<CheckBox>(R.id.checkbox).isChecked = isSelected
    }

    /**
     * Posts one event per toggle, chosen by the new state: true gives SelectFriendEvent and false
     * gives DeselectFriendEvent, both built from content.toFriend().
     */
    private fun broadcastSelectionUpdate(isSelected: Boolean) {
        if (isSelected) {
            BusProvider.bus.post(SelectFriendEvent(content.toFriend()))
        } else {
            BusProvider.bus.post(DeselectFriendEvent(content.toFriend()))
        }
    }
}
