/*
 * Drives a search screen's list: it shows cuisine cards when the query is empty, and otherwise
 * shows matching cuisines and restaurants as the user types into the search field. init loads
 * cached cuisines from AppSession, fetches local cuisines and then the full cuisine list, and
 * attaches the text watcher. Each query path rebuilds a plain list of rows and passes it to
 * updateCollection, which diffs it against the current rows. mRestaurantList and the network-error
 * flag are shared state that updateEmptyView reads to choose between the no-internet view, the
 * no-results view or no empty view.
 */
package com.dordario.clickdishes.ui.home.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.DiffUtil
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.common.core.data.ApiClient
import app.data.AppSession
import app.data.LocationManager
import app.data.RestaurantManager
import app.util.KeyboardUtils
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.models.restaurant.RewardsCategory
import com.dordario.clickdishes.models.restaurant.SearchHeader
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.NetworkStateReceiver
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import com.dordario.clickdishes.ui.shared.SwitchableProgressBar
import com.dordario.clickdishes.view.EmptyView
import com.pedrogomez.renderers.RendererAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchAdapter(
        private val context: Context,
        private val search: EditText,
        private val emptyView: EmptyView,
        private val onNoResultsErrorRefresh: () -> Unit)
    : RendererAdapter<Any>(SearchRendererBuilderFactory().rendererBuilder), ShowsNetworkError {

    /**
     * Full cuisine list, used for matching typed text and for finding the rewards cuisine; filled
     * from the session cache and by fetchCuisines.
     */
    private var cuisines: ArrayList<Cuisine>? = null
    /**
     * Cuisines near mLocation, used for the top-category cards; filled from the session cache and
     * by fetchLocalCuisines.
     */
    private var localCuisines: ArrayList<Cuisine>? = null
    /**
     * Restaurants behind the current result rows; updateEmptyView treats it being empty with
     * non-empty text as "no results".
     */
    private val mRestaurantList = ArrayList<Restaurant>()
    /**
     * Read once when the adapter is constructed, so later location changes are not used by
     * fetchLocalCuisines.
     */
    private val mLocation: Location? = LocationManager.location
    private var textWatcher: TextWatcher? = null
    private var mIsNetworkErrorDetected = false
    /**
     * Retry action handed to the no-internet view; reset to a no-op when the error clears.
     */
    private var mOnNetworkErrorRefresh = {}
    var isSearching = false

    fun init() {
        if (NetworkStateReceiver.isNetworkCurrentlyAvailable()) {
            AppSession.instance.getCuisines()?.let {
                localCuisines = arrayListOf<Cuisine>().apply { addAll(it) }
                showCuisineCards()
            }
            AppSession.instance.getCuisinesList()?.let {
                cuisines = arrayListOf<Cuisine>().apply { addAll(it) }
            }
            // Fetching local cuisines also chains fetchCuisines on success, so the full list is
            // only refreshed after the local list loads.
            fetchLocalCuisines()
            addTextWatcher()
        } else {
            showNetworkError { init() }
        }

        mRestaurantList.clear()
        // Sorts open restaurants before closed ones (false sorts before true), then by distance;
        // this runs whether or not the network check passed.
        mRestaurantList.addAll(RestaurantManager.collection.sortedWith(compareBy({ it.isClosed }, { it.distance })))
    }

    private fun fetchLocalCuisines() {
        ApiClient.instance.getLocalCuisines(mLocation?.latitude, mLocation?.longitude)
                .timeout(10, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ArrayList<Cuisine>>(localCuisines == null, context as SwitchableProgressBar) {
            override fun onSuccess(response: ArrayList<Cuisine>) {
                hideNetworkError()
                localCuisines = response
                AppSession.instance.setCuisines(localCuisines)
                if (!isSearching) showCuisineCards()
                // Requested only after local cuisines arrive, so a failed local fetch leaves the
                // cached full list in place.
                fetchCuisines()
            }

            override fun onFailure() {
                hideNetworkError()
            }

            override fun onNetworkFailure(message: String) {
                showNetworkError { fetchLocalCuisines() }
            }
        })
    }

    private fun fetchCuisines() {
        ApiClient.instance.getCuisines()
                .timeout(10, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ArrayList<Cuisine>>(false) {
            override fun onSuccess(response: ArrayList<Cuisine>) {
                hideNetworkError()
                cuisines = response
                AppSession.instance.setCuisinesList(cuisines)
            }

            override fun onFailure() {
                hideNetworkError()
            }

            override fun onNetworkFailure(message: String) {
                showNetworkError { fetchCuisines() }
            }
        })
    }

    private fun addTextWatcher() {
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    onSearch(it.toString())
                }
            }
        }
        search.addTextChangedListener(textWatcher)
    }

    override fun hideNetworkError() {
        mIsNetworkErrorDetected = false
        mOnNetworkErrorRefresh = {}
        updateEmptyView()
    }

    override fun showNetworkError(onRefresh: () -> Unit) {
        // The stored action becomes the retry that updateEmptyView passes to the no-internet view.
        mIsNetworkErrorDetected = true
        mOnNetworkErrorRefresh = onRefresh
        updateEmptyView()
    }

    fun updateEmptyView() {
        when {
            // A network error takes priority: it disables typing and empties the list so stale
            // rows are not shown under the error.
            mIsNetworkErrorDetected -> {
                emptyView.showNoInternetView(mOnNetworkErrorRefresh)
                search.isEnabled = false
                updateCollection(emptyList())
            }
            // No-results state; the refresh action is the constructor callback, not the network
            // retry.
            search.text.toString().isNotEmpty() && mRestaurantList.isEmpty() -> {
                emptyView.showRefreshView { onNoResultsErrorRefresh() }
                search.isEnabled = true
            }
            else -> {
                emptyView.visibility = View.GONE
                search.isEnabled = true
            }
        }
    }

    fun onSearch(text: String) {
        // Ignored while the error view is showing, since the list was emptied and typing is
        // disabled.
        if (mIsNetworkErrorDetected) return
        if (text.isBlank()) {
            // isSearching chooses between the card layout and the plain result-row layout for the
            // same local cuisines.
            if (!isSearching) showCuisineCards() else showCuisineResults()
            return
        }

        // A case-insensitive prefix match on any cuisine jumps straight to that cuisine's
        // restaurants, so typing "ita" when "Italian" exists skips the mixed results.
        val matchingCuisine = cuisines?.filter { it.name.startsWith(text, true) }?.firstOrNull()
        if (matchingCuisine != null) {
            onSearch(matchingCuisine)
            return
        }

        AnalyticsTracker.trackSearch(text, false)
        val results = arrayListOf<Any>()

        // Up to five cuisines containing the text, ordered by where the match starts; for "hai",
        // "Thai" (index 1) comes before "Shanghai" (index 5).
        val searchingCuisines = cuisines?.filter { it.name.contains(text, true) }?.sortedWith(Comparator { o1, o2 -> o1.name.indexOf(text, 0, true).compareTo(o2.name.indexOf(text, 0, true)) })?.take(5)
        if (searchingCuisines?.isNotEmpty() == true) {
            results.add(SearchHeader(R.string.categories))
            results.addAll(searchingCuisines.map { SearchResult(it, text) })
        }

        // Restaurants are capped at five here, unlike onSearchFor, which keeps every match.
        val matchingRestaurants = RestaurantManager.collection.filter {
            it.name?.contains(text, true) == true
        }.sortedWith(compareBy({ it.isClosed }, { it.distance })).take(5)
        mRestaurantList.clear()
        if (matchingRestaurants.isNotEmpty()) {
            results.add(SearchHeader(R.string.restaurants))
            results.addAll(matchingRestaurants.map { SearchResult(it, text) })
            mRestaurantList.addAll(matchingRestaurants)
        }

        // The raw query is appended as a final row only when something matched, so an empty result
        // stays empty for the no-results check.
        if (results.isNotEmpty()) results.add(text)
        updateCollection(results)
        updateEmptyView()
    }

    fun onSearchFor(text: String) {
        if (mIsNetworkErrorDetected) return
        // The watcher is detached while the text is set, so the programmatic change does not
        // re-run onSearch and replace these results.
        search.removeTextChangedListener(textWatcher)
        search.setText(text)
        search.setSelection(text.length)
        addTextWatcher()
        // Shows every matching restaurant as a plain Restaurant row rather than a SearchResult.
        KeyboardUtils.hideKeyboard(search)

        val results = arrayListOf<Any>()
        val matchingRestaurants = RestaurantManager.collection
                .filter { it.name?.contains(text, true) == true }
                .sortedWith(compareBy({ it.isClosed }, { it.distance }))

        mRestaurantList.clear()
        if (matchingRestaurants.isNotEmpty()) {
            results.add(SearchHeader(R.string.restaurants))
            results.addAll(matchingRestaurants)
            mRestaurantList.addAll(matchingRestaurants)
        }

        updateCollection(results)
        updateEmptyView()
    }

    private fun showCuisineCards() {
        val results = arrayListOf<Any>()
        // The first rewards cuisine is shown as a special card ahead of the non-rewards cuisines;
        // any later rewards cuisines are dropped.
        val topPicks = localCuisines?.filter { !it.isRewards }
        val rewards = localCuisines?.find { it.isRewards }

        results.add(SearchHeader(R.string.top_categories))
        rewards?.let { results.add(RewardsCategory(it)) }
        topPicks?.let { results.addAll(it) }

        updateCollection(results)
        hideEmptyView()
    }

    private fun showCuisineResults() {
        val results = arrayListOf<Any>()
        results.add(SearchHeader(R.string.top_categories))
        val searchResults = (localCuisines?.map { SearchResult(it) } ?: emptyList())
        results.addAll(searchResults)

        updateCollection(results)
        hideEmptyView()
    }

    fun hideEmptyView() {
        emptyView.visibility = View.GONE
        search.isEnabled = true
    }

    fun onSearchCuisine(cuisine: Cuisine) {
        // Reattaches the same watcher instance after setting the text, so the change made here
        // does not trigger a text search.
        search.removeTextChangedListener(textWatcher)
        search.setText(cuisine.name)
        search.setSelection(cuisine.name.length)
        search.addTextChangedListener(textWatcher)

        // The network-error check happens inside onSearch(cuisine), not here, so the field text
        // still changes while the error view is showing.
        onSearch(cuisine)
    }

    private fun onSearch(cuisine: Cuisine) {
        if (mIsNetworkErrorDetected) return

        AnalyticsTracker.trackSearch(cuisine.name, true)
        val results = arrayListOf<Any>()
        // Matches by category rather than by name, with no cap on the count and no sorting.
        val matchingRestaurants = RestaurantManager.collection.filter { it.hasCategory(cuisine) }

        mRestaurantList.clear()
        if (matchingRestaurants.isNotEmpty()) {
            results.add(SearchHeader(R.string.results))
            results.addAll(matchingRestaurants)
            mRestaurantList.addAll(matchingRestaurants)
        }

        updateCollection(results)
        updateEmptyView()
    }

    fun onSearchRewards() {
        emptyView.clearSecondaryAction()
        // Looks in the full cuisine list, so nothing happens until that list has loaded from the
        // cache or from fetchCuisines.
        val rewards = cuisines?.firstOrNull { it.isRewards }
        rewards?.let {
            onSearchCuisine(it)
        }
    }

    /**
     * A null list is ignored and leaves the current rows unchanged.
     */
    private fun updateCollection(results: List<Any>?) {
        if (results == null) return
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // Any two headers count as the same item, so a label change (for example, from
            // categories to results) shows as an in-place change rather than a remove plus an
            // insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return if (collection[oldItemPosition] is SearchHeader &&
                        results[newItemPosition] is SearchHeader) true
                else collection[oldItemPosition] == results[newItemPosition]
            }

            override fun getOldListSize(): Int {
                return collection.size
            }

            override fun getNewListSize(): Int {
                return results.size
            }

            // Non-header items that are equal are always treated as unchanged, so updates inside
            // an equal item are not redrawn.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return if (collection[oldItemPosition] is SearchHeader &&
                        results[newItemPosition] is SearchHeader)
                    (collection[oldItemPosition] as SearchHeader).label == (results[newItemPosition] as SearchHeader).label
                else true
            }
        })

        // The diff was computed against the old collection, so it is dispatched first and the
        // backing list is replaced afterwards.
        result.dispatchUpdatesTo(this)
        collection.clear()
        collection.addAll(results)
    }

    companion object
}
