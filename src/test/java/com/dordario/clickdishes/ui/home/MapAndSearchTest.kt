/*
 * Robolectric tests for the restaurant map and the search screen over the three seeded
 * restaurants. The map tests read RestaurantMapFragment's private markers and aMap fields and call
 * its private onMarkerClick by reflection. Restaurant loads and failures are simulated by posting
 * RestaurantLoadEvent on BusProvider.bus, which the map and search views take in. Each search step
 * sets the box text and then polls, because results arrive after setText returns.
 */
package com.dordario.clickdishes.ui.home

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.events.BusProvider
import app.events.RestaurantLoadEvent
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.Marker
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.adapters.SearchAdapter
import com.dordario.clickdishes.ui.home.adapters.SearchResult
import com.dordario.clickdishes.ui.restaurants.RestaurantMapFragment
import com.dordario.clickdishes.ui.restaurants.adapters.MapRestaurantAdapter
import com.dordario.clickdishes.ui.rewards.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapAndSearchTest {
    @Before
    fun start() = Discovery.setUp()

    @Test
    fun theMapShowsAMarkerPerRestaurantAndATapShowsItsCard() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The map lambda looks the fragment up on every call and returns null until it is added.
        home.findViewById<View>(R.id.action_map).performClick()
        val map = { home.supportFragmentManager.fragments.filterIsInstance<RestaurantMapFragment>().firstOrNull() }
        // The private markers map is read by reflection on every call. It is empty while the
        // fragment is missing.
        @Suppress("UNCHECKED_CAST")
        val markers = { map()?.let { f -> RestaurantMapFragment::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(f) as Map<Marker, Restaurant> }.orEmpty() }
        Discovery.waitFor("three markers") { markers().size == 3 }
        val cards = home.findViewById<RecyclerView>(R.id.list).adapter as MapRestaurantAdapter
        val (marker, restaurant) = markers().entries.first { it.value.name == "Bund Coffee Truck" }
        // onMarkerClick is private, so it is called by reflection with the marker for Bund Coffee
        // Truck.
        RestaurantMapFragment::class.java.getDeclaredMethod("onMarkerClick", Marker::class.java).apply { isAccessible = true }.invoke(map(), marker)
        // The marker click must select that restaurant's card, so selectedPosition must equal its
        // index.
        Discovery.waitFor("its card") { cards.selectedPosition == cards.indexOf(restaurant) }
        // The enlarged card's row, recycled for another restaurant, shows at its own size.
        val row = cards.onCreateViewHolder(home.findViewById(R.id.list), 0)
        // If the selected position is 2, the next bind uses (2+1)%3 = 0, so the holder always goes
        // to a different one of the three rows.
        cards.onBindViewHolder(row, cards.selectedPosition)
        cards.onBindViewHolder(row, (cards.selectedPosition + 1) % 3)
        // A null animation means the rebind cleared the enlargement left by the selected card.
        assertNull(row.itemView.animation)
    }

    @Test
    fun theMapFollowsReloadsAndANewViewOfTheSameFragment() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.action_map).performClick()
        val map = { home.supportFragmentManager.fragments.filterIsInstance<RestaurantMapFragment>().first() }
        val field = { name: String -> RestaurantMapFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(map()) }
        @Suppress("UNCHECKED_CAST")
        val markers = { field("markers") as Map<Marker, Restaurant> }
        Discovery.waitFor("three markers") { markers().size == 3 }
        // Sorting by id makes drop(1) always remove the restaurant with the lowest id.
        val all = markers().values.sortedBy { it.id }
        // A load with two restaurants must drop the marker for the one left out.
        BusProvider.bus.post(RestaurantLoadEvent(RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS, all.drop(1), false, false))
        assertEquals(all.drop(1).map { it.id }, markers().values.map { it.id }.sorted())
        // Reloading all three must restore three markers and add no duplicates.
        BusProvider.bus.post(RestaurantLoadEvent(RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS, all, false, false))
        assertEquals(3, markers().size)

        val fragment = map()
        // Detaching and attaching rebuilds the fragment's view but keeps the same instance.
        // commitNow applies each step at once.
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        home.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        Discovery.waitFor("three markers again") { markers().size == 3 }
        // aMap must point at the new MapView's map, not the one from the destroyed view.
        assertSame(fragment.requireView().findViewById<MapView>(R.id.map).map, field("aMap"))
    }

    @Test
    fun aSearchFindsARestaurantByNameAndByCuisineAndShowsTheEmptyViewForNothing() {
        // A phone's window is in touch mode, where the search box takes no focus of its own.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val box = search.findViewById<EditText>(R.id.search)
        val results = search.findViewById<RecyclerView>(R.id.list)
        // The wait also needs all three restaurants in RestaurantManager, so searches run over the
        // full set.
        Discovery.waitFor("cuisine cards") { (results.adapter as SearchAdapter).items.any { it is Cuisine } && app.data.RestaurantManager.collection.size == 3 }
        // Items may be SearchResult wrappers or bare objects. Each is unwrapped to its item, and
        // only Restaurants are kept.
        val found = { (results.adapter as SearchAdapter).items.mapNotNull { ((it as? SearchResult)?.item ?: it) as? Restaurant }.map { it.name } }
        box.setText("Jade")
        Discovery.waitFor("Jade by name") { found() == listOf("Jade Dumpling Bar") }
        box.setText("Pizza")
        // "Pizza" matches no name or cuisine, so the empty view must show.
        Discovery.waitFor("the empty view") { search.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), found())
        // A cuisine's prefix lists the restaurants of that cuisine, whatever their names.
        box.setText("rew")
        Discovery.waitFor("Jade by cuisine") { found() == listOf("Jade Dumpling Bar") }
    }

    @Test
    fun aNetworkFailureTakesTheShownCuisineCardsAway() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.list)
        Discovery.waitFor("cuisine cards") { (results.adapter as SearchAdapter).items.any { it is Cuisine } }
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        // With no item animator, removed rows leave at the next layout instead of staying attached
        // while they animate out.
        results.itemAnimator = null
        results.measure(size, size)
        results.layout(0, 0, 2000, 2000)
        // A NETWORK_FAILURE with a null list must take the cuisine cards away, so no rows remain
        // after the layout.
        BusProvider.bus.post(RestaurantLoadEvent(RestaurantLoadEvent.RestaurantLoadStatus.NETWORK_FAILURE, null, false, true))
        results.measure(size, size)
        results.layout(0, 0, 2000, 2000)
        assertEquals(0, results.childCount)
    }
}
