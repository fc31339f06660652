/*
 * Robolectric tests that drive HomeActivity and its location, search and orders screens against
 * the StandIn seed data. Discovery.setUp runs first, then a fresh activity is built for each test.
 * Each test clicks views and then polls with Discovery.waitFor, because feed, banner and
 * suggestion results arrive after the click returns. Some tests cover permission denial and
 * offline paging; these change the permission or the network themselves before acting.
 */
package com.dordario.clickdishes.ui.home

import android.Manifest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.LocationManager
import app.data.OrderHistoryManager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.ui.Screens
import com.dordario.clickdishes.ui.home.Discovery.views
import com.dordario.clickdishes.ui.home.adapters.BannerSliderAdapter
import com.dordario.clickdishes.ui.home.adapters.HomepageAdapter
import com.dordario.clickdishes.ui.home.adapters.LocationSuggestionsAdapter
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dordario.clickdishes.ui.home.fragments.RewardsListFragmentHolder
import com.dordario.clickdishes.ui.home.fragments.SearchFragment
import com.dordario.clickdishes.ui.rewards.WebActivity
import com.dordario.clickdishes.ui.shared.Banner
import android.widget.ListView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    /**
     * This is rebuilt before every test, so no test sees another's filters or screens.
     */
    private lateinit var home: HomeActivity

    @Before
    fun start() {
        // setUp comes before buildActivity, so the activity starts with the permission granted and
        // the custom location set.
        Discovery.setUp()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * The adapter is looked up on every call, so each poll reads the list's current contents.
     */
    private fun adapter() = home.findViewById<RecyclerView>(R.id.list).adapter as HomepageAdapter

    /**
     * filterIsInstance drops any item that is not a Restaurant, so only restaurant names are
     * compared.
     */
    private fun listed(): List<String?> = adapter().collection.filterIsInstance<Restaurant>().map { it.name }

    /**
     * This waits until the names match exactly and in order. If they never do, the failure message
     * names the expected list.
     */
    private fun feedShows(vararg names: String) = Discovery.waitFor(names.joinToString()) { listed() == names.toList() }

    @Test
    fun theFeedListsRestaurantsNearestFirst() {
        // The order must follow distance from the chosen location, nearest first.
        feedShows("Lanzhou Noodle House", "Jade Dumpling Bar", "Bund Coffee Truck")
    }

    @Test
    fun theBottomNavigationHoldsFiveTabsAndTheSearchTabHoldsTheSearch() {
        val nav = home.findViewById<AHBottomNavigation>(R.id.bottom_navigation)
        // The titles are compared in order, so nav.itemsCount must be exactly five.
        assertEquals(listOf(R.string.home, R.string.search, R.string.orders, R.string.rewards, R.string.account).map { home.getString(it) },
            (0 until nav.itemsCount).map { nav.getItem(it).getTitle(home) })
        // Index 1 is the search tab. The wait passes once a SearchFragment is a child of a
        // RewardsListFragmentHolder.
        nav.setCurrentItem(1)
        Discovery.waitFor("the search") {
            home.supportFragmentManager.fragments.filterIsInstance<RewardsListFragmentHolder>().any { holder ->
                holder.childFragmentManager.fragments.any { it is SearchFragment }
            }
        }
    }

    @Test
    fun eachFilterNarrowsTheList() {
        feedShows("Lanzhou Noodle House", "Jade Dumpling Bar", "Bund Coffee Truck")
        // The vegetarian filter removes Lanzhou Noodle House. The second click turns it off again,
        // as the next feedShows expects Lanzhou back under the rating filter.
        home.findViewById<android.view.View>(R.id.btn_vegetarian_filter).performClick()
        feedShows("Jade Dumpling Bar", "Bund Coffee Truck")
        home.findViewById<android.view.View>(R.id.btn_vegetarian_filter).performClick()
        home.findViewById<android.view.View>(R.id.btn_rating_filter).performClick()
        // getLatestDialog is the dialog the rating button just opened. Choosing 4 and applying
        // removes Bund Coffee Truck.
        ShadowDialog.getLatestDialog().apply {
            findViewById<android.view.View>(R.id.rating_selection_4).performClick()
            findViewById<android.view.View>(R.id.apply).performClick()
        }
        feedShows("Lanzhou Noodle House", "Jade Dumpling Bar")
        home.findViewById<android.view.View>(R.id.btn_distance_filter).performClick()
        ShadowDialog.getLatestDialog().apply {
            // The 10-minute distance choice leaves only the nearest restaurant.
            findViewById<android.view.View>(R.id.distance_selection_10_min).performClick()
            findViewById<android.view.View>(R.id.apply).performClick()
        }
        feedShows("Lanzhou Noodle House")
    }

    @Test
    fun aBannerOpensItsTarget() {
        // Banners load after the activity starts, so the wait lasts until a slider image exists.
        Discovery.waitFor("banners") { home.views<ImageView>().any { it.id == R.id.iv_auto_image_slider } }
        val image: android.view.View = home.views<ImageView>().first { it.id == R.id.iv_auto_image_slider }
        // The click listener may sit on an ancestor, so this walks up the parents to the first
        // view that has one. first throws if none does.
        generateSequence(image) { it.parent as? android.view.View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals(WebActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // A slide's view bound again, to the banner with no link, opens nothing.
        val slides = BannerSliderAdapter(home).apply { setItems(mutableListOf(Banner(1, "", "https://www.food-ordering.example/promo/noodles"), Banner(2))) }
        // One holder is bound first to the linked banner and then to the banner without a link.
        // The rebind must replace the click behaviour set by the first bind.
        val slide = slides.onCreateViewHolder(FrameLayout(home)).also { slides.onBindViewHolder(it, 0); slides.onBindViewHolder(it, 1) }
        // This clears the WebActivity intent left by the banner click, so it cannot satisfy the
        // assertion below.
        shadowOf(home).clearNextStartedActivities()
        slide.itemView.performClick()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun withoutLocationPermissionTheHomeAndTheLocationScreenAskForIt() {
        // The permission is denied and the custom location cleared. The local home built next then
        // starts with no location at all.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationManager.customLocation = null
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Using ?.isShown lets the wait keep polling while empty_action is not yet in the layout.
        Discovery.waitFor("the permission view") { home.findViewById<android.view.View>(R.id.empty_action)?.isShown == true }
        home.findViewById<android.view.View>(R.id.empty_action).performClick()
        // lastRequestedPermission records the request made by the click.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions.first())
        home.findViewById<android.view.View>(R.id.location_container).performClick()
        Discovery.waitFor("location screen") { home.findViewById<EditText>(R.id.input_address_autocomplete) != null }
        val places = home.findViewById<RecyclerView>(R.id.list)
        // An exact 2000x2000 layout makes the places list create its rows, so the error row can be
        // found among the views.
        val size = android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY)
        places.measure(size, size)
        places.layout(0, 0, 2000, 2000)
        val row = home.views<TextView>().first { it.text == home.getString(R.string.location_permission_error) }
        // The error text itself may not take clicks, so this walks up to the first ancestor that
        // does.
        generateSequence(row as android.view.View) { it.parent as? android.view.View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions.first())
    }

    @Test
    fun choosingASearchedPlaceChangesTheLocation() {
        home.findViewById<android.view.View>(R.id.location_container).performClick()
        Discovery.waitFor("location screen") { home.findViewById<EditText>(R.id.input_address_autocomplete) != null }
        val suggestions = home.findViewById<ListView>(R.id.list_location_suggestions)
        // A bus stop and a tip with no point are dropped: of three "Nanjing" tips, only the station is offered.
        home.findViewById<EditText>(R.id.input_address_autocomplete).setText("Nanjing")
        // The adapter count of 1 is checked after the query. It proves that only one tip was kept.
        Discovery.waitFor("tips") { suggestions.adapter?.count == 1 }
        home.findViewById<EditText>(R.id.input_address_autocomplete).setText("Bund")
        // Suggestion items are maps keyed by "name". The as? check keeps the poll from throwing
        // while the adapter is missing or holds something else.
        Discovery.waitFor("the Bund") { (suggestions.adapter?.getItem(0) as? Map<*, *>)?.get("name") == "The Bund" }
        (suggestions.adapter as LocationSuggestionsAdapter).getView(0, null, suggestions).performClick()
        // Tapping the suggestion row must set the app's current location to that place.
        assertEquals("The Bund", LocationManager.location?.name)
    }

    @Test
    fun aNextPageOfOrdersThatFailedIsAskedForAgain() {
        // A fixed phone, so the orders sent below belong to this logged-in customer.
        val token = StandIn.logIn("13900002626")!!.token!!
        // Eleven orders and a first page of ten leave exactly one order for the next page.
        repeat(11) { Screens.sent(token, """{"restaurantId":1,"customers":[{"dishes":[{"dishId":102}]}]}""") }
        val orders = OrdersViewModel(RuntimeEnvironment.getApplication())
        // Nothing here asks for orders. The wait relies on the view model fetching the first page
        // of ten by itself.
        Discovery.waitFor("the first page") { OrderHistoryManager.orders.size == 10 }
        var failed = false
        // The listener is set after the first page, so only the loadMore below can set failed.
        orders.setListener(object : OrdersViewModel.OrderFetchNetworkResults {
            override fun showLoadMoreError(onRetry: () -> Unit) { failed = true }
            override fun showRefreshError(onRetry: () -> Unit) = Unit
            override fun hideLoading() = Unit
        })
        // The phone is offline when the next page is asked for; once online, the user asks again.
        val online = Screens.offline()
        orders.loadMore()
        Discovery.waitFor("the failure") { failed }
        online()
        // This retries the same page. A total of 11 shows the one remaining order arrived and no
        // order was added twice.
        orders.loadMore()
        Discovery.waitFor("the second page") { OrderHistoryManager.orders.size == 11 }
    }

    @Test
    fun anEmptiedSearchShowsTheSavedPlacesAndTipsAfterLeavingAreDropped() {
        home.findViewById<android.view.View>(R.id.location_container).performClick()
        Discovery.waitFor("location screen") { home.findViewById<EditText>(R.id.input_address_autocomplete) != null }
        val input = home.findViewById<EditText>(R.id.input_address_autocomplete)
        input.setText("Bund")
        Discovery.waitFor("tips") { home.findViewById<ListView>(R.id.list_location_suggestions).adapter?.count == 1 }
        // Emptying the box must hide the suggestions and show the saved-places list again.
        input.setText("")
        assertEquals(android.view.View.GONE, home.findViewById<ListView>(R.id.list_location_suggestions).visibility)
        assertEquals(android.view.View.VISIBLE, home.findViewById<RecyclerView>(R.id.list).visibility)
        // Back is pressed right after typing, so any tips for this text arrive after the location
        // screen has closed.
        input.setText("Lujiazui")
        home.onBackPressed()
        // This applies the back stack pop at once, before polling for the home screen.
        home.supportFragmentManager.executePendingTransactions()
        Discovery.waitFor("home") { home.findViewById<EditText>(R.id.input_address_autocomplete) == null }
    }
}
