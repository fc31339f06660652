/*
 * Displays one Friend as a list row and opens that friend's detail screen when the row is tapped.
 * The Renderers library calls inflate for a new row, then hookListeners to attach the click
 * handler, then render each time the row is bound to a friend. Because rows are reused, render
 * sets or clears every view, so nothing from an earlier friend stays behind. The tapped friend
 * travels to ViewFriendActivity as a serialized extra.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.ui.friends.ViewFriendActivity
import com.pedrogomez.renderers.Renderer

internal class EditableFriendRenderer : Renderer<Friend>() {
    /**
     * The listener reads content only when the click happens, so it opens whichever friend the row
     * shows at tap time, not the friend it showed when the listener was attached.
     */
    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener {
            startViewFriendActivity()
        }
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_friend, parent, false)
    }

    override fun render(payloads: MutableList<Any>?) {
        rootView.findViewById<TextView>(R.id.name).text = content.displayName

        // A null or blank tags value hides the line and clears its text. Any other value is put
        // into the tags format string and the line is made visible again.
        if (content.tags.isNullOrBlank())
            rootView.findViewById<TextView>(R.id.tags).run {
                visibility = View.GONE
                setText("")
            }
        else
            rootView.findViewById<TextView>(R.id.tags).run {
                visibility = View.VISIBLE
                text = this@EditableFriendRenderer.context.getString(R.string.format_tags_as_string_list, content.tags)
            }

        // A missing picture set and a blank optimized URL are both treated as no picture.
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
    }

    private fun startViewFriendActivity() {
        val intent = Intent(context, ViewFriendActivity::class.java)

        val extras = Bundle()
        // Friend must be Serializable for putSerializable to accept it. The receiving screen has
        // to read the same "EXTRA_FRIEND" key to get the friend back.
        extras.putSerializable("EXTRA_FRIEND", content)

        intent.putExtras(extras)
        context.startActivity(intent)
    }
}
