package com.dordario.clickdishes.ui.home.renderers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.events.BusProvider
import app.events.CuisineEvent
import app.util.KeyboardUtils
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.adapters.SearchResult
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.pedrogomez.renderers.Renderer

/**
 * In a SearchResult, item is a Restaurant or a Cuisine, and query is the text to bold.
 */
class SearchResultsRenderer : Renderer<SearchResult>() {

    /**
     * Only reached from the Restaurant branch of the click handler, so the cast holds.
     */
    private fun startRestaurantActivity() {
        val intent = RestaurantActivity.createRestaurantIntent(
                context,
                content.item as Restaurant
        )
        (context as? Activity)?.startActivityForResult(intent, 212)
        (context as? Activity)?.overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    override fun inflate(inflater: LayoutInflater?, parent: ViewGroup?): View {
        return inflater!!.inflate(R.layout.item_search_result, parent, false)
    }

    override fun hookListeners(rootView: View?) {
        rootView?.setOnClickListener {
            // If item is any other type, the click does nothing.
            when (content.item) {
                is Restaurant -> startRestaurantActivity()
                is Cuisine -> BusProvider.bus.post(CuisineEvent(content.item as Cuisine))
            }
        }
    }

    override fun render(payloads: MutableList<Any?>?) {
        // For other types the class name is shown; item must be non-null, or !! throws.
        var text = when (content.item) {
            is Restaurant -> (content.item as Restaurant).name ?: ""
            is Cuisine -> (content.item as Cuisine).name
            else -> content.item!!::class.java.simpleName
        }


        // Highlight the matched query inside the result name
        if (content.query != null) {
            // The match ignores case and only the first occurrence is bolded. Example: "Pizza
            // Palace" with "pal" gives start 6, end 9, and the original "Pal" is wrapped.
            val start = text?.indexOf(content.query!!, 0, true) ?: -1

            if (start > -1) {
                val end = start + content.query!!.length
                text = text?.substring(0, start) +
                        "<b><font color=\"#000\">" +
                        text?.substring(start, end) +
                        "</font></b>" + text?.substring(end)
            }
        }


        val textView = rootView as TextView
        if (text != null) {
            textView.text = KeyboardUtils.fromHtml(text)
        }
    }
}
