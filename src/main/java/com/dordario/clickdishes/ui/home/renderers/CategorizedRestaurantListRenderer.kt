/*
 * Shows one group of restaurants as a row: an optional header and subheader above a horizontally
 * scrolling list. Each bind of a CategorizedRestaurants item rebuilds the whole row. The text
 * views are filled or hidden, then a fresh RestaurantAdapter is attached to the nested
 * RecyclerView and given a copy of the item's restaurants.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.adapters.RestaurantAdapter
import com.dordario.clickdishes.ui.home.models.CategorizedRestaurants
import com.pedrogomez.renderers.Renderer
import kotlinx.android.synthetic.main.item_categorized_restaurant_list.view.*

class CategorizedRestaurantListRenderer: Renderer<CategorizedRestaurants>() {
    private lateinit var categorizedRestaurantAdapter: RestaurantAdapter
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_categorized_restaurant_list, parent, false)
    }


    override fun render(list: MutableList<Any>?) {
        // Null and empty headers both hide the view, but a blank string such as a single space is
        // still shown.
        if (content.header != null && content.header != ""){
            rootView.tv_header.text = content.header
            rootView.tv_header.visibility = View.VISIBLE
        } else {
            // The text is also cleared so a reused row keeps nothing from the item it showed
            // before.
            rootView.tv_header.text = ""
            rootView.tv_header.visibility = View.GONE
        }
        if (content.subheader != null && content.subheader != ""){
            rootView.tv_subheader.text = content.subheader
            rootView.tv_subheader.visibility = View.VISIBLE
        } else {
            rootView.tv_subheader.text = ""
            rootView.tv_subheader.visibility = View.GONE
        }
        // A new adapter and a horizontal layout manager are created on every bind, replacing
        // whatever the reused row's list had.
        categorizedRestaurantAdapter = RestaurantAdapter()
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rootView.horizontal_categorized_restaurant_list.layoutManager = layoutManager
        rootView.horizontal_categorized_restaurant_list.adapter = categorizedRestaurantAdapter
        // toMutableList gives the adapter its own copy of the restaurants.
        categorizedRestaurantAdapter.replaceRestaurants(content.restaurants.toMutableList())
    }
}
