/*
 * Fills an empty friends list with a placeholder row: inflate supplies a fixed layout, and render
 * binds nothing from its EmptyList item.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.EmptyList
import com.pedrogomez.renderers.Renderer

internal class EmptyFriendRenderer : Renderer<EmptyList>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_empty_friends_list, parent, false)
    }

    override fun render(payloads: MutableList<Any>?) { }
}
