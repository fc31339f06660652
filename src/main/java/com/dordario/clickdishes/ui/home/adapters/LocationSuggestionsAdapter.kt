package com.dordario.clickdishes.ui.home.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import java.util.ArrayList
import java.util.HashMap

/**
 * The address tips under the address box, one row per map of the from keys; tapping a row hands
 * its "id" to the listener.
 */
class LocationSuggestionsAdapter(
    context: Context,
    private val data: ArrayList<HashMap<String, String?>>,
    resource: Int,
    from: Array<String>,
    to: IntArray,
    private val listener: LocationSuggestionsAdapterListener
) : SimpleAdapter(context, data, resource, from, to) {

    interface LocationSuggestionsAdapterListener {
        fun onLocationSelected(poiId: String)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getView(position, convertView, parent)
        view.setOnClickListener { data[position]["id"]?.let { listener.onLocationSelected(it) } }
        return view
    }
}
