/*
 * Shows a placeholder row for an order that has no dishes. It has no content to bind, so render is
 * empty, and its only behavior is a back control that finishes the hosting activity.
 */
package com.dordario.clickdishes.ui.orders.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bitmaps.ResourceIds
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer
import com.pedrogomez.renderers.RendererContent

class EmptyDishRenderer : Renderer<RendererContent<Void?>>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_empty_dishes, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        super.hookListeners(rootView)
        // The renderer's context must be an AppCompatActivity, because the cast fails otherwise.
        rootView?.findViewById<TextView>(ResourceIds.back)?.setOnClickListener {
            (context as AppCompatActivity).finish()
        }
    }

    override fun render(payloads: MutableList<Any?>?) {
    }
}
