/*
 * Runs the home screen: a restaurant list plus promotion banners and categorized recommendation
 * lists, narrowed by four filter buttons (minimum rating, maximum travel time, popularity sort,
 * vegetarian). Restaurants are not fetched here directly. loadRestaurants asks RestaurantManager
 * to load in the background, and the result arrives as a RestaurantLoadEvent or
 * RestaurantSearchEvent on the Otto bus, which this fragment receives only between onResume and
 * onPause. Every filter change runs the same sequence: update the filter fields, reload
 * restaurants, repaint the filter buttons, then hide or show banners and categories. After each
 * load, updateEmptyView decides which panel is visible: results, no restaurants, network error, or
 * a location problem.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.constants.Timeouts
import app.data.LocationManager
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.HomeNavEvent
import app.events.LocationChangeEvent
import app.events.RestaurantLoadEvent
import com.dordario.clickdishes.event.RestaurantSearchEvent
import com.dordario.clickdishes.exception.ArraySizeException
import com.dordario.clickdishes.models.homepage.PromotionBanners
import com.dordario.clickdishes.models.homepage.Recommendations
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.models.restaurant.RestaurantSearchFilter
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.enum_.RestaurantSearchSortMethod
import com.dordario.clickdishes.network.service.RestaurantService
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.adapters.HomepageAdapter
import com.dordario.clickdishes.ui.home.models.CategorizedRestaurants
import com.dordario.clickdishes.ui.home.views.SearchFilterRadioButton
import com.dordario.clickdishes.ui.home.views.SearchFilterRadioGroup
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import app.util.DistanceTimeUtil
import com.clickdishescn.clickdishes.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment(), ShowsNetworkError {
    // Assigned in onViewCreated by casting the host activity. Being lateinit, any read before that
    // throws.
    private lateinit var mHomeActivity: HomeActivity
    // Every use goes through a safe call, so adapter calls made before setListAdapter runs are
    // silently skipped.
    private var homepageAdapter: HomepageAdapter? = null
    // Set to true only by a NETWORK_FAILURE event. It is cleared by every new load and by every
    // other status. updateEmptyView checks it before anything else.
    private var mIsNetworkErrorDetected = false
    // Retry action for the no-internet view. It is reset to a no-op whenever the error flag is
    // cleared, so an old retry cannot outlive the error it belongs to.
    private var mOnNetworkErrorRefresh: () -> Unit = {}

    // The flag decides whether the rating is sent at all. When it is applied the value is 1 to 5;
    // otherwise it is kept at 0.
    private var mSearchFilterIsMinimumRatingApplied: Boolean = false
    private var mSearchFilterMinimumRating = 0

    // When applied, the minutes are one of 5, 10, 15, 20 or 30. They are converted to seconds only
    // when the request filter is built.
    private var mSearchFilterIsMaximumDistanceApplied: Boolean = false
    private var mSearchFilterMaximumDistanceInMinutes = 0

    // Does not filter results. It switches the sort order from distance to popularity in
    // loadRestaurants.
    private var mSearchFilterIsPopular: Boolean = false

    // When off, the vegetarian filter is sent as null rather than false, so the search is left
    // unrestricted.
    private var mSearchFilterIsVegetarian: Boolean = false

    // attachToRoot is false because the fragment manager attaches the returned view itself.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if this fragment is hosted by any activity other than
        // HomeActivity.
        mHomeActivity = activity as HomeActivity
        // Must run before addRestaurantsFromManager so the restaurants already held by the manager
        // have an adapter to go into.
        setListAdapter()

        swipe_refresh.setColorSchemeColors(ContextCompat.getColor(mHomeActivity, R.color.colorPrimary))
        // Pull-to-refresh reloads all three data sources. loadRestaurants gets showProgress =
        // false here, and the swipe indicator is switched off by the load and search event
        // handlers.
        swipe_refresh.setOnRefreshListener {
            loadRestaurants(false)
            loadBanners()
            loadRecommendedRestaurants()
        }

        // Add current data from available stores.
        addRestaurantsFromManager()

        // Opens the location selection.
        location_container.setOnClickListener { BusProvider.bus.post(HomeNavEvent(HomeActivity.PREVIOUS)) }
        // Opens the map.
        action_map.setOnClickListener { BusProvider.bus.post(HomeNavEvent(-1)) }

        // The rating and distance buttons either clear an active filter or open a picker dialog.
        // The popularity and vegetarian buttons flip a flag directly.
        btn_rating_filter.setOnClickListener { toggleRatingFilter() }
        btn_distance_filter.setOnClickListener { toggleDistanceFilter() }
        btn_popularity_filter.setOnClickListener { togglePopularityFilter() }
        btn_vegetarian_filter.setOnClickListener { toggleVegetarianFilter() }

        // Paints the buttons from the filter fields, which are all off on a freshly created
        // fragment.
        updateFilterButtonContents()

        // Banners and recommendations are loaded once per view creation and on pull-to-refresh.
        // The restaurant list is reloaded in every onResume instead.
        loadBanners()
        loadRecommendedRestaurants()
    }

    /***
     * Loads list adapater for main page.
     */
    private fun setListAdapter() {
        // The adapter is built with the activity, so mHomeActivity must already be set.
        homepageAdapter = HomepageAdapter(mHomeActivity)

        val manager = LinearLayoutManager(context)
        // A vertical LinearLayoutManager hosts the mixed homepage rows supplied by
        // HomepageAdapter.
        list.layoutManager = manager
        list.adapter = homepageAdapter
    }

    /**
     * Sets location text.
     */
    private fun setLocationView(location: com.dordario.clickdishes.models.Location?) {
        (if (location == null) getString(R.string.your_location) else if (location.mode == 0) getString(R.string.your_location) else location.name)
            .also { location_text.text = it }
    }

    // The fragment registers on the bus before calling loadRestaurants, so the result event of
    // that load can reach this fragment.
    override fun onResume() {
        super.onResume()
        BusProvider.bus.register(this)

        // The label falls back to the generic "your location" text when there is no location or
        // its mode is 0; otherwise the location's name is shown.
        setLocationView(LocationManager.location)
        loadRestaurants()
    }

    // Once unregistered, no events are delivered while paused. That is why onResume reloads the
    // list instead of relying on missed events.
    override fun onPause() {
        super.onPause()
        BusProvider.bus.unregister(this)
    }

    // region: Location event listeners.

    /**
     * Updates display for location change.
     */
    @Subscribe
    fun onLocationChange(event: LocationChangeEvent) {
        // Reloads only when the current device location is in use, keeping the default
        // showProgress = true.
        if (LocationManager.isUsingCurrentLocation()) {
            loadRestaurants()
        }
    }

    // Otto calls every subscriber method for an event type, so this handler runs alongside
    // onLocationChange for the same LocationChangeEvent and reloads regardless of location mode.
    @Subscribe
    fun onLocationChangeEvent(event: LocationChangeEvent) {
        loadRestaurants(true)
    }

    // endregion: Location event listeners.

    // region: Restaurant events listeners.

    @Subscribe
    fun onRestaurantLoadEvent(event: RestaurantLoadEvent) {
        // Events can arrive after the fragment is detached, when the synthetic view accessors
        // below would have no views to touch.
        if (!isAdded) return

        when (event.status) {
            // A successful load replaces the adapter's restaurants with the event's list and drops
            // any pending network-error state.
            RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS -> {
                mIsNetworkErrorDetected = false
                mOnNetworkErrorRefresh = {}
                homepageAdapter?.setRestaurants(event.list)
            }
            // A plain failure clears the list without flagging a network error, so updateEmptyView
            // shows the no-restaurants panel rather than the no-internet one.
            RestaurantLoadEvent.RestaurantLoadStatus.FAILURE -> {
                mIsNetworkErrorDetected = false
                mOnNetworkErrorRefresh = {}
                homepageAdapter?.clearRestaurants()
            }
            RestaurantLoadEvent.RestaurantLoadStatus.NETWORK_FAILURE -> {
                mIsNetworkErrorDetected = true
                // The retry captures the failed load's showProgress. A retry therefore repeats the
                // same kind of load, for example a silent reload for a pull-to-refresh.
                mOnNetworkErrorRefresh = { loadRestaurants(event.isShowProgress) }
                homepageAdapter?.clearRestaurants()
            }
            // A list that is already up to date is handled exactly like SUCCESS, so the shown list
            // still matches the event.
            RestaurantLoadEvent.RestaurantLoadStatus.ALREADY_UPDATED -> {
                mIsNetworkErrorDetected = false
                mOnNetworkErrorRefresh = {}
                homepageAdapter?.setRestaurants(event.list)
            }
            else -> { }
        }

        // The spinner is stopped for every status, including unknown ones, before the visible
        // panel is chosen.
        swipe_refresh.isRefreshing = false
        updateEmptyView()
    }

    // The restaurants are read from RestaurantManager's collection, not from the event. The safe
    // call on swipe_refresh avoids a crash if the view is gone.
    @Subscribe
    fun onRestaurantSearchEvent(event: RestaurantSearchEvent) {
        addRestaurantsFromManager()
        updateEmptyView()
        swipe_refresh?.isRefreshing = false
    }

    // Unlike the error and location panels, this keeps the app bar visible. Its retry reloads with
    // the progress bar shown.
    private fun showNoRestaurantsView() {
        app_bar.visibility = View.VISIBLE
        list.visibility = View.GONE
        swipe_refresh.visibility = View.GONE
        empty_view?.showRefreshView { loadRestaurants(true) }
    }

    // endregion: Restaurant events listeners.

    override fun showNetworkError(onRefresh: () -> Unit) {
        // The list visibility is left unchanged here. It is already hidden, because
        // loadRestaurants hides all views before every load.
        app_bar.visibility = View.GONE
        swipe_refresh.visibility = View.GONE
        empty_view?.showNoInternetView { onRefresh() }
    }

    // region: Filter button management.

    private fun toggleRatingFilter() {
        // Tapping an active rating filter clears it at once without a dialog. Tapping an inactive
        // one opens the picker, whose Apply button performs the reload and repaint.
        if (mSearchFilterIsMinimumRatingApplied) {
            mSearchFilterIsMinimumRatingApplied = false
            mSearchFilterMinimumRating = 0

            loadRestaurants(true)
            updateFilterButtonContents()
            updateBannerAndCategoryViews()
        } else {
            showRatingFilterDialog()
        }
    }

    // Mirrors toggleRatingFilter: clearing happens immediately, and setting goes through
    // showDistanceFilterDialog.
    private fun toggleDistanceFilter() {
        if (mSearchFilterIsMaximumDistanceApplied) {
            mSearchFilterIsMaximumDistanceApplied = false
            mSearchFilterMaximumDistanceInMinutes = 0
            loadRestaurants(true)
            updateFilterButtonContents()
            updateBannerAndCategoryViews()
        } else {
            showDistanceFilterDialog()
        }
    }

    // Popularity has no value to pick, so each tap simply flips it and reloads.
    private fun togglePopularityFilter() {
        mSearchFilterIsPopular = !mSearchFilterIsPopular
        loadRestaurants(true)
        updateFilterButtonContents()
        updateBannerAndCategoryViews()
    }

    private fun toggleVegetarianFilter() {
        mSearchFilterIsVegetarian = !mSearchFilterIsVegetarian
        loadRestaurants(true)
        updateFilterButtonContents()
        updateBannerAndCategoryViews()
    }

    // endregion: Filter button management.

    // region: Updates views for state changes.

    private fun updateEmptyView() {
        // Without a context the location checks cannot run, so nothing is shown or hidden.
        val context = context ?: return
        val location = LocationManager.location
        val isUsingCurrentLocation = LocationManager.isUsingCurrentLocation()

        // Order matters because the first match wins. A network error outranks location problems,
        // and a disabled location service outranks missing permission. For example, when the
        // current location is in use, permission is granted but location is switched off, the
        // disabled view is shown.
        when {
            mIsNetworkErrorDetected -> {
                showNetworkError(mOnNetworkErrorRefresh)
            }
            isUsingCurrentLocation && !LocationManager.isLocationEnabled(context) -> {
                showLocationDisabledView()
            }
            isUsingCurrentLocation && !LocationManager.hasLocationPermission(context) -> {
                showLocationPermissionRequiredView()
            }
            location == null -> {
                showNoRestaurantsView()
            }
            (homepageAdapter?.countRestaurants() ?: 0) <= 0 -> {
                showNoRestaurantsView()
            }
            else -> {
                showResultsView()
            }
        }
    }

    // Each button's text, colour, chevron and selected state are derived purely from the filter
    // fields. It is safe to call after any change to them.
    private fun updateFilterButtonContents() {
        if (mSearchFilterIsMinimumRatingApplied) {
            btn_rating_filter.apply {
                // A rating value without a branch here, such as 0, leaves the button's previous
                // text in place while still styling it as selected.
                when (mSearchFilterMinimumRating) {
                    1 -> {
                        text = getString(R.string.rating_over_1_star)
                    }
                    2 -> {
                        text = getString(R.string.rating_over_2_star)
                    }
                    3 -> {
                        text = getString(R.string.rating_over_3_star)
                    }
                    4 -> {
                        text = getString(R.string.rating_over_4_star)
                    }
                    5 -> {
                        text = getString(R.string.rating_over_5_star)
                    }
                }
                setTextColor(this@HomeFragment.resources.getColor(R.color.colorRedButtonText))
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_white, 0)
                isSelected = true
            }
        } else {
            btn_rating_filter.apply {
                text = getString(R.string.ratings)
                setTextColor(Color.BLACK)
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_grey, 0)
                isSelected = false
            }
        }

        if (mSearchFilterIsMaximumDistanceApplied) {
            btn_distance_filter.apply {
                // As with the rating, only the five known minute values change the text.
                when (mSearchFilterMaximumDistanceInMinutes) {
                    5 -> {
                        text = getString(R.string.distance_under_5_minutes)
                    }
                    10 -> {
                        text = getString(R.string.distance_under_10_minutes)
                    }
                    15 -> {
                        text = getString(R.string.distance_under_15_minutes)
                    }
                    20 -> {
                        text = getString(R.string.distance_under_20_minutes)
                    }
                    30 -> {
                        text = getString(R.string.distance_under_30_minutes)
                    }
                }
                setTextColor(this@HomeFragment.resources.getColor(R.color.colorRedButtonText))
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_white, 0)
                isSelected = true
            }
        } else {
            btn_distance_filter.apply {
                text = getString(R.string.distance)
                setTextColor(Color.BLACK)
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_grey, 0)
                isSelected = false
            }
        }

        // The popularity and vegetarian buttons keep their fixed label; only the colour and
        // selected state reflect the flag.
        if (mSearchFilterIsPopular) {
            btn_popularity_filter.apply {
                setTextColor(this@HomeFragment.resources.getColor(R.color.colorRedButtonText))
                isSelected = true
            }
        } else {
            btn_popularity_filter.apply {
                setTextColor(Color.BLACK)
                isSelected = false
            }
        }

        if (mSearchFilterIsVegetarian) {
            btn_vegetarian_filter.apply {
                setTextColor(this@HomeFragment.resources.getColor(R.color.colorRedButtonText))
                isSelected = true
            }
        } else {
            btn_vegetarian_filter.apply {
                setTextColor(Color.BLACK)
                isSelected = false
            }
        }
    }

    private fun loadRestaurants(showProgress: Boolean = true) {
        // Any error left over from an earlier load is cleared first, so a stale no-internet panel
        // cannot survive a new request.
        mIsNetworkErrorDetected = false
        mOnNetworkErrorRefresh = {}

        // Every panel stays hidden until the load's result event reaches onRestaurantLoadEvent and
        // updateEmptyView picks one.
        hideAllViews()

        // Load restaurant data to store.
        RestaurantManager.loadInBackground(
                progress_bar,
                true,
                showProgress,
                RestaurantSearchFilter(
                        minimumRating = if (mSearchFilterIsMinimumRatingApplied) mSearchFilterMinimumRating else null,
                        maxDuration = if (mSearchFilterIsMaximumDistanceApplied) DistanceTimeUtil.minutesToSeconds(mSearchFilterMaximumDistanceInMinutes) else null,
                        isVegetarian = if (mSearchFilterIsVegetarian) true else null),
                if (mSearchFilterIsPopular) RestaurantSearchSortMethod.POPULARITY else RestaurantSearchSortMethod.DISTANCE)
    }

    // The manager's collection is copied into a new ArrayList before it reaches the adapter.
    // Banner and category visibility is then re-applied for the current filters.
    private fun addRestaurantsFromManager() {
        val collection = RestaurantManager.collection
        val list = ArrayList<Restaurant>()
        list.addAll(collection)
        homepageAdapter?.setRestaurants(list)

        updateBannerAndCategoryViews()
    }

    // The empty view is nullable in the layout accessors, so it alone goes through a safe call.
    private fun hideAllViews() {
        app_bar.visibility = View.GONE
        list.visibility = View.GONE
        swipe_refresh.visibility = View.GONE
        empty_view?.visibility = View.GONE
    }

    private fun showResultsView() {
        app_bar.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
        swipe_refresh.visibility = View.VISIBLE
        empty_view?.visibility = View.GONE
    }

    // The list and refresh layout are hidden, and the empty view switches to its no-location
    // content.
    private fun showLocationDisabledView() {
        app_bar.visibility = View.GONE
        list.visibility = View.GONE
        swipe_refresh.visibility = View.GONE
        empty_view?.showNoLocationView()
    }

    // Same layout as the disabled view, but the empty view shows its permission prompt instead.
    private fun showLocationPermissionRequiredView() {
        app_bar.visibility = View.GONE
        list.visibility = View.GONE
        swipe_refresh.visibility = View.GONE
        empty_view?.showLocationPermissionView(10)
    }

    private fun updateBannerAndCategoryViews() {
        // If any one of the four filters is active, banners and categories are hidden. They are
        // shown only when all four are off.
        if (mSearchFilterIsMinimumRatingApplied ||
            mSearchFilterIsMaximumDistanceApplied ||
            mSearchFilterIsPopular ||
            mSearchFilterIsVegetarian
        ) {
            homepageAdapter?.hideBanners()
            homepageAdapter?.hideCategorizedRestaurantsLists()
        } else {
            homepageAdapter?.showBanners()
            homepageAdapter?.showCategorizedRestaurantsLists()
        }
    }

    // endregion: Updates views for state changes.

    // region: Banner and Categories load & display.

    private fun loadBanners() {
        // With no known location, no request is made and the current banners are kept.
        val location = LocationManager.location ?: return

        // The request times out after 10 units of Timeouts.timeUnit. It runs on the IO scheduler
        // and delivers its result on the main thread, where the adapter can be updated.
        RestaurantService.Factory.create().getPromotionBanners(location.latitude, location.longitude)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<PromotionBanners>(false) {
                    override fun onSuccess(response: PromotionBanners) {
                        try {
                            // setBanners can throw ArraySizeException, which the catch below
                            // handles.
                            homepageAdapter?.setBanners(response.promotions)
                        } catch (e: ArraySizeException) {
                            // Keeps only the first seven banners when the list size is rejected.
                            homepageAdapter?.setBanners(response.promotions.subList(0, 7))
                        }
                    }

                    // On failure the banners are cleared rather than left stale.
                    override fun onFailure() {
                        homepageAdapter?.clearBanners()
                    }
                })
    }

    private fun loadRecommendedRestaurants() {
        // As with the banners, a missing location skips the request.
        val location = LocationManager.location ?: return

        RestaurantService.Factory.create().getRestaurantRecommendations(location.latitude, location.longitude)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Recommendations>(false) {
                    override fun onSuccess(response: Recommendations) {
                        super.onSuccess(response)
                        val list = ArrayList<CategorizedRestaurants>()
                        // Each recommendation becomes one categorized row carrying its title,
                        // subtitle and restaurants, in the server's order.
                        response.recommendations.forEach { list.add(CategorizedRestaurants(it.title, it.subtitle, it.restaurants)) }
                        homepageAdapter?.setCategorizedRestaurantsList(list)
                    }
                })
    }

    // endregion: Banner and Categories load & display.

    // region: Show distance filter dialog and save value.

    private fun showDistanceFilterDialog() {
        // The layout is inflated without a parent because the bottom sheet supplies its container.
        // context!! throws if the fragment is detached.
        val dialogView = layoutInflater.inflate(R.layout.dialog_search_filter_distance, null)
        val dialog = BottomSheetDialog(context!!)
        dialog.setContentView(dialogView)

        (dialogView.findViewById<ImageView>(R.id.btn_close)).setOnClickListener { dialog.dismiss() }
        (dialogView.findViewById<Button>(R.id.apply)).setOnClickListener {
            dialog.dismiss()
            val group = (dialogView.findViewById<SearchFilterRadioGroup>(R.id.distance_selection_group))
            val checkedRadioButtonId: Int? = group?.checkedId
            when (checkedRadioButtonId) {
                R.id.distance_selection_5_min -> {
                    mSearchFilterIsMaximumDistanceApplied = true
                    mSearchFilterMaximumDistanceInMinutes = 5
                }
                R.id.distance_selection_10_min -> {
                    mSearchFilterIsMaximumDistanceApplied = true
                    mSearchFilterMaximumDistanceInMinutes = 10
                }
                R.id.distance_selection_15_min -> {
                    mSearchFilterIsMaximumDistanceApplied = true
                    mSearchFilterMaximumDistanceInMinutes = 15
                }
                R.id.distance_selection_20_min -> {
                    mSearchFilterIsMaximumDistanceApplied = true
                    mSearchFilterMaximumDistanceInMinutes = 20
                }
                R.id.distance_selection_30_min -> {
                    mSearchFilterIsMaximumDistanceApplied = true
                    mSearchFilterMaximumDistanceInMinutes = 30
                }
                else -> {
                    mSearchFilterIsMaximumDistanceApplied = false
                    mSearchFilterMaximumDistanceInMinutes = 0
                }
            }
            // This is the same reload-then-repaint sequence as the toggle methods, so the button
            // text matches the new filter.
            loadRestaurants(true)
            updateFilterButtonContents()
            updateBannerAndCategoryViews()
        }

        val group = (dialogView.findViewById<SearchFilterRadioGroup>(R.id.distance_selection_group))
        val selectedFilterValueView = (dialogView.findViewById<TextView>(R.id.selected_filter_value))
        // The dialog opens with the current value preselected and its label shown.
        if (mSearchFilterIsMaximumDistanceApplied) {
            when (mSearchFilterMaximumDistanceInMinutes) {
                5 -> {
                    group?.check(R.id.distance_selection_5_min)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.distance_under_5_minutes)
                }
                10 -> {
                    group?.check(R.id.distance_selection_10_min)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.distance_under_10_minutes)
                }
                15 -> {
                    group?.check(R.id.distance_selection_15_min)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.distance_under_15_minutes)
                }
                20 -> {
                    group?.check(R.id.distance_selection_20_min)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.distance_under_20_minutes)
                }
                30 -> {
                    group?.check(R.id.distance_selection_30_min)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.distance_under_30_minutes)
                }
            }
        } else {
            // With no active filter, 20 minutes is preselected. Pressing Apply without touching
            // anything therefore sets a 20-minute filter.
            group?.check(R.id.distance_selection_20_min)
            selectedFilterValueView.visibility = View.VISIBLE
            selectedFilterValueView.text = getString(R.string.distance_under_20_minutes)
        }

        // This listener only updates the label to the tapped option. The chosen value is read from
        // the group's checked id when Apply is pressed.
        val listener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                selectedFilterValueView.visibility = View.VISIBLE
                when (v?.id) {
                    R.id.distance_selection_5_min -> {
                        selectedFilterValueView.text = getString(R.string.distance_under_5_minutes)
                    }
                    R.id.distance_selection_10_min -> {
                        selectedFilterValueView.text = getString(R.string.distance_under_10_minutes)
                    }
                    R.id.distance_selection_15_min -> {
                        selectedFilterValueView.text = getString(R.string.distance_under_15_minutes)
                    }
                    R.id.distance_selection_20_min -> {
                        selectedFilterValueView.text = getString(R.string.distance_under_20_minutes)
                    }
                    R.id.distance_selection_30_min -> {
                        selectedFilterValueView.text = getString(R.string.distance_under_30_minutes)
                    }
                }
            }
        }

        (dialogView.findViewById<SearchFilterRadioButton>(R.id.distance_selection_5_min)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.distance_selection_10_min)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.distance_selection_15_min)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.distance_selection_20_min)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.distance_selection_30_min)).setOnClickListener(listener)
        // The dialog is shown only after every listener and the initial selection are in place.
        dialog.show()
    }

    // endregion: Show distance filter dialog and save value.

    // region: Show rating filter dialog and save value.

    private fun showRatingFilterDialog() {
        // Works like showDistanceFilterDialog, with ratings 1 to 5 instead of minutes.
        val dialogView = layoutInflater.inflate(R.layout.dialog_search_filter_rating, null)
        val dialog = BottomSheetDialog(context!!)
        dialog.setContentView(dialogView)

        (dialogView.findViewById<ImageView>(R.id.btn_close)).setOnClickListener { dialog.dismiss() }
        (dialogView.findViewById<Button>(R.id.apply)).setOnClickListener {
            // For example, the third option gives applied = true and a minimum rating of 3. An
            // unmatched or missing selection turns the rating filter off.
            dialog.dismiss()
            val group = (dialogView.findViewById<SearchFilterRadioGroup>(R.id.rating_selection_group))
            val checkedRadioButtonId: Int? = group?.checkedId
            when (checkedRadioButtonId) {
                R.id.rating_selection_1 -> {
                    mSearchFilterIsMinimumRatingApplied = true
                    mSearchFilterMinimumRating = 1
                }
                R.id.rating_selection_2 -> {
                    mSearchFilterIsMinimumRatingApplied = true
                    mSearchFilterMinimumRating = 2
                }
                R.id.rating_selection_3 -> {
                    mSearchFilterIsMinimumRatingApplied = true
                    mSearchFilterMinimumRating = 3
                }
                R.id.rating_selection_4 -> {
                    mSearchFilterIsMinimumRatingApplied = true
                    mSearchFilterMinimumRating = 4
                }
                R.id.rating_selection_5 -> {
                    mSearchFilterIsMinimumRatingApplied = true
                    mSearchFilterMinimumRating = 5
                }
                else -> {
                    mSearchFilterIsMinimumRatingApplied = false
                    mSearchFilterMinimumRating = 0
                }
            }
            // As in the distance dialog, the reload comes first, then the button and banner
            // updates.
            loadRestaurants(true)
            updateFilterButtonContents()
            updateBannerAndCategoryViews()
        }

        val group = (dialogView.findViewById<SearchFilterRadioGroup>(R.id.rating_selection_group))
        val selectedFilterValueView = (dialogView.findViewById<TextView>(R.id.selected_filter_value))
        if (mSearchFilterIsMinimumRatingApplied) {
            when (mSearchFilterMinimumRating) {
                1 -> {
                    group?.check(R.id.rating_selection_1)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.rating_over_1_star)
                }
                2 -> {
                    group?.check(R.id.rating_selection_2)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.rating_over_2_star)
                }
                3 -> {
                    group?.check(R.id.rating_selection_3)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.rating_over_3_star)
                }
                4 -> {
                    group?.check(R.id.rating_selection_4)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.rating_over_4_star)
                }
                5 -> {
                    group?.check(R.id.rating_selection_5)
                    selectedFilterValueView.visibility = View.VISIBLE
                    selectedFilterValueView.text = getString(R.string.rating_over_5_star)
                }
            }
        } else {
            // With no active rating filter, 4 stars is preselected. Applying without a change
            // therefore sets a minimum of 4.
            group?.check(R.id.rating_selection_4)
            selectedFilterValueView.visibility = View.VISIBLE
            selectedFilterValueView.text = getString(R.string.rating_over_4_star)
        }

        // This listener updates only the label text; the value is taken from the checked id on
        // Apply.
        val listener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                selectedFilterValueView.visibility = View.VISIBLE
                when (v?.id) {
                    R.id.rating_selection_1 -> {
                        selectedFilterValueView.text = getString(R.string.rating_over_1_star)
                    }
                    R.id.rating_selection_2 -> {
                        selectedFilterValueView.text = getString(R.string.rating_over_2_star)
                    }
                    R.id.rating_selection_3 -> {
                        selectedFilterValueView.text = getString(R.string.rating_over_3_star)
                    }
                    R.id.rating_selection_4 -> {
                        selectedFilterValueView.text = getString(R.string.rating_over_4_star)
                    }
                    R.id.rating_selection_5 -> {
                        selectedFilterValueView.text = getString(R.string.rating_over_5_star)
                    }
                }
            }
        }

        (dialogView.findViewById<SearchFilterRadioButton>(R.id.rating_selection_1)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.rating_selection_2)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.rating_selection_3)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.rating_selection_4)).setOnClickListener(listener)
        (dialogView.findViewById<SearchFilterRadioButton>(R.id.rating_selection_5)).setOnClickListener(listener)
        dialog.show()
    }

    // endregion: Show rating filter dialog and save value.

    companion object {
        /**
         * Takes no arguments. Each new instance starts with all four filters off.
         */
        fun newInstance() : HomeFragment = HomeFragment()
    }
}
