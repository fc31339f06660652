/*
 * Shows a searchable grid of restaurants and cuisines through a SearchAdapter that is built in
 * onViewCreated. The grid, field listeners, rewards mode and any deep-link query are set up there,
 * and that setup ends by starting a restaurant load. While resumed, the fragment listens on the
 * event bus: load results rerun the current query, and cuisine or search-for events start new
 * adapter searches. Because onViewCreated runs before onResume, the lateinit adapter is already
 * assigned when bus handlers begin to fire.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.app.App
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.RestaurantLoadEvent
import app.events.RestaurantLoadEvent.RestaurantLoadStatus
import com.dordario.clickdishes.event.RestaurantSearchEvent
import app.events.CuisineEvent
import app.events.SearchForEvent
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.ui.home.adapters.SearchAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.ui.shared.NpaGridLayoutManager
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import app.util.FirebaseLoggingUtil
import app.util.KeyboardUtils

import com.squareup.otto.Subscribe

import kotlinx.android.synthetic.main.fragment_search.*

import kotlin.math.max

class SearchFragment : BaseFragment(), ShowsNetworkError {
    /**
     * Recomputed on every read from the activity's default display, in pixels. This requires the
     * fragment's context to be an Activity.
     */
    private val screenWidth: Int
        get() {
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }

    private lateinit var adapter: SearchAdapter

    /**
     * Hands the progress_bar view and the refresh flag to RestaurantManager. The outcome arrives
     * later as a RestaurantLoadEvent on the bus.
     */
    private fun loadRestaurants(forcedRefresh: Boolean = true) {
        RestaurantManager.loadInBackground(
            progress_bar,
            forcedRefresh
        )
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means the @Subscribe handlers receive
        // events only while the fragment is resumed.
        BusProvider.bus.register(this)
    }

    override fun onPause() {
        super.onPause()
        BusProvider.bus.unregister(this)
    }

    override fun showNetworkError(onRefresh: (() -> Unit)) {
        adapter.showNetworkError(onRefresh)
    }

    @Subscribe
    fun onCuisineEvent(event: CuisineEvent) {
        // Falls back to the application context when the fragment has none, so logging still gets
        // a context.
        val context = context ?: App.application.applicationContext
        FirebaseLoggingUtil.logSearchCategory(context, event.cuisine.name)
        adapter.onSearchCuisine(event.cuisine)
        clear.visibility = View.VISIBLE
    }

    @Subscribe
    fun onRestaurantLoadEvent(event: RestaurantLoadEvent) {
        // SUCCESS and ALREADY_UPDATED both clear the error and rerun the current search text, but
        // only while the view exists. NETWORK_FAILURE shows a retry that reloads with the same
        // forced-refresh flag as the failed load. Any other status is ignored.
        when (event.status) {
            RestaurantLoadStatus.SUCCESS -> {
                hideNetworkError()
                if (isViewAvailable) adapter.onSearch(search.text.toString())
            }
            RestaurantLoadStatus.ALREADY_UPDATED -> {
                hideNetworkError()
                if (isViewAvailable) adapter.onSearch(search.text.toString())
            }
            RestaurantLoadStatus.NETWORK_FAILURE -> showNetworkError {
                loadRestaurants(event.isForcedRefresh)
            }
            else -> {
            }
        }
    }

    @Subscribe
    fun onRestaurantSearchEvent(event: RestaurantSearchEvent) {
        // Reruns the search with whatever text is currently in the field.
        adapter.onSearch(search.text.toString())
    }

    @Subscribe
    fun onSearchForEvent(event: SearchForEvent) {
        val context = context ?: App.application.applicationContext
        FirebaseLoggingUtil.logQueryEvent(context, event.text)
        adapter.onSearchFor(event.text)
        clear.visibility = View.VISIBLE
    }

    override fun hideNetworkError() {
        adapter.hideNetworkError()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        // When opened from an activity, shows a back arrow in the action bar and removes the top
        // spacer.
        if (args != null && args.getBoolean("ARG_FROM_ACTIVITY")) {
            val baseActivity = (activity as BaseActivity)
            baseActivity.setHomeActionBar(homeUpIndicator = R.drawable.ic_back_black)
            spacer.visibility = View.GONE
        }

        val showRewardedOnly = arguments?.getBoolean("ARG_IS_REWARDS") == true
        // One column per 500 pixels of width: 1080 px gives 2 columns, while 400 px gives 0, which
        // max raises to 1.
        val spanCount = max(1, screenWidth / 500)
        val layoutManager =
            NpaGridLayoutManager(context, spanCount)
        // Rewards cuisines and non-cuisine items take the whole row, other cuisines a single cell
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions past the adapter's items take a single cell instead of indexing out of
                // range.
                if (position >= adapter.itemCount) return 1
                val item = adapter.items[position]
                return if (item is Cuisine) {
                    if (item.isRewards) spanCount else 1
                } else spanCount
            }
        }
        list.layoutManager = layoutManager
        // The retry callback uses the default forced refresh.
        adapter = SearchAdapter(requireContext(), search, empty_view, { loadRestaurants() })
        list.adapter = adapter
        adapter.init()

        search
            .setOnFocusChangeListener { _, hasFocus ->
                clear.visibility = if (hasFocus) View.VISIBLE else View.GONE
                adapter.isSearching = hasFocus
                if (search.text.isEmpty()) {
                    // Re-setting the empty text notifies any text listeners on the field even
                    // though its content does not change.
                    search.setText("")
                }
            }

        search.setOnEditorActionListener(SearchEditorActionListener)

        clear.setOnClickListener {
            // Text is reset only when present, so an empty field triggers no text change.
            if (search.text.toString().isNotEmpty()) search.setText("")
            adapter.updateEmptyView()
            search.clearFocus()
            KeyboardUtils.hideKeyboard(search)
            // Also clears focus from whatever other view in the activity holds it.
            activity?.currentFocus?.clearFocus()
        }

        // Rewards mode opens straight into the rewards results, marked as searching with the
        // search icon hidden.
        if (showRewardedOnly) {
            adapter.onSearchRewards()
            clear.visibility = View.VISIBLE
            adapter.isSearching = true
            search_icon.visibility = View.GONE
        }

        // If the base class returns parameters, their "query" string is put into the field and
        // searched immediately. getString may yield null when the key is absent.
        val params = super.getBranchParams(savedInstanceState, arguments)
        if (params != null) {
            val text = params.getString("query")
            search.setText(text)
            adapter.onSearchFor(text)
            adapter.isSearching = true
            search.requestFocus()
            clear.visibility = View.VISIBLE
        }

        // Runs last, after the adapter and listeners exist, so the load event can be handled.
        loadRestaurants(true)
    }

    companion object {
        /**
         * Both flags are stored as arguments and read back in onViewCreated.
         */
        fun newInstance(fromActivity: Boolean = false, isRewards: Boolean = false): SearchFragment {
            val args = Bundle()
            args.putBoolean("ARG_FROM_ACTIVITY", fromActivity)
            args.putBoolean("ARG_IS_REWARDS", isRewards)
            val fragment = SearchFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
