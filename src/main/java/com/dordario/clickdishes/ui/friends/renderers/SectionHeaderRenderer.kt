/*
 * Fills a section header row from a SectionHeader: a title, an optional description and an
 * optional button. Every view is set on each bind, including the hidden cases, so a reused row
 * never keeps values from an earlier header.
 */
package com.dordario.clickdishes.ui.friends.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.SectionHeader
import com.pedrogomez.renderers.Renderer

class SectionHeaderRenderer: Renderer<SectionHeader>() {

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_section_header, parent, false)
    }

    override fun render(payloads: MutableList<Any>) {
        rootView.findViewById<TextView>(R.id.header).apply {
            this.text = content.title
        }
        rootView.findViewById<TextView>(R.id.description).apply {
            // The description is hidden only for null or an empty string; a description of just
            // spaces still shows as a blank line.
            this.visibility = if(content.description == null || content.description == "") View.GONE else View.VISIBLE
            this.text = content.description
        }

        // Visibility follows buttonName alone, so a listener given without a name is attached to a
        // hidden button.
        if(content.buttonName != null){
            rootView.findViewById<Button>(R.id.button).apply {
                this.visibility = View.VISIBLE
                this.text = content.buttonName
            }
        }else{
            rootView.findViewById<Button>(R.id.button).apply {
                this.visibility = View.GONE
                this.text = ""
            }
        }

        if(content.buttonOnClickListener != null){
            rootView.findViewById<Button>(R.id.button).setOnClickListener(content.buttonOnClickListener)
        }else{
            // Clearing the listener stops a reused button from running the previous header's
            // action.
            rootView.findViewById<Button>(R.id.button).setOnClickListener(null)
        }
    }

}
