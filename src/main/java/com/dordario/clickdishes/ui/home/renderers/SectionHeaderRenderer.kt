/*
 * Renders a homepage section title with an optional subtitle. The subtitle view collapses when
 * there is nothing to show.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.models.HomepageText
import com.pedrogomez.renderers.Renderer

class SectionHeaderRenderer : Renderer<HomepageText>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_title, parent, false)
    }

    override fun render(payloads: MutableList<Any?>?) {
        rootView.findViewById<TextView>(R.id.tv_header).text = content.title
        // Null and empty subtitles are handled alike. Each branch sets both text and visibility,
        // so a reused row never keeps an earlier subtitle.
        if (content.subtitle == null || content.subtitle == "") {
            rootView.findViewById<TextView>(R.id.tv_subheader).text = ""
            rootView.findViewById<TextView>(R.id.tv_subheader).visibility = View.GONE
        } else {
            rootView.findViewById<TextView>(R.id.tv_subheader).text = content.subtitle
            rootView.findViewById<TextView>(R.id.tv_subheader).visibility = View.VISIBLE
        }
    }
}
