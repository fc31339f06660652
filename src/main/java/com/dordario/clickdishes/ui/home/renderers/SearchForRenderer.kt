package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.events.BusProvider
import app.events.SearchForEvent
import com.clickdishescn.clickdishes.R
import com.pedrogomez.renderers.Renderer

/**
 * The row under the search results that searches every restaurant name for the typed text.
 */
class SearchForRenderer : Renderer<String>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View =
        inflater.inflate(R.layout.item_search_result, parent, false)

    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener { BusProvider.bus.post(SearchForEvent(content)) }
    }

    override fun render(payloads: MutableList<Any?>?) {
        (rootView as TextView).text = context.getString(R.string.search_for, content)
    }
}
