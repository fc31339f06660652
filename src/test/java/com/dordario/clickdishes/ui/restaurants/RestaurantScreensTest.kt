/*
 * Drives the restaurant menu and info screens under Robolectric after Discovery.setUp. Each test
 * builds an activity from an intent and hands its check to Discovery.waitFor, with a label naming
 * what is awaited, instead of asserting at once.
 */
package com.dordario.clickdishes.ui.restaurants

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.RestaurantService
import com.dordario.clickdishes.ui.home.Discovery
import com.dordario.clickdishes.ui.home.Discovery.views
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestaurantScreensTest {
    @Before
    fun start() = Discovery.setUp()

    @Test
    fun theMenuShowsCategoriesAndDishes() {
        val intent = RestaurantActivity.createRestaurantIntent(RuntimeEnvironment.getApplication(), Restaurant(1, "Lanzhou Noodle House", true))
        val menu = Robolectric.buildActivity(RestaurantActivity::class.java, intent).setup().get()
        val pager = menu.findViewById<ViewPager>(R.id.pager)
        // The adapter can still be null here, so the elvis makes the count 0 and the wait goes on
        // instead of throwing; two pages means both categories are in.
        Discovery.waitFor("the categories") { (pager.adapter?.count ?: 0) == 2 }
        assertEquals("Noodles", pager.adapter!!.getPageTitle(0))
        Discovery.waitFor("the dishes") {
            // A list whose adapter is not a RendererAdapter gives null from the safe cast, and ==
            // true turns that null into false, so only a list holding an OrderDish named Beef
            // Noodle Soup ends the wait.
            menu.views<RecyclerView>().any { list -> (list.adapter as? com.pedrogomez.renderers.RendererAdapter<*>)?.items?.any { (it as? OrderDish)?.name == "Beef Noodle Soup" } == true }
        }
    }

    @Test
    fun anUnknownRestaurantGoesBackHome() {
        val intent = RestaurantActivity.createRestaurantIntent(RuntimeEnvironment.getApplication(), Restaurant(99, "Gone", true))
        val menu = Robolectric.buildActivity(RestaurantActivity::class.java, intent).setup().get()
        // Restaurant 99 is expected to be unknown, so the only check is that the activity starts
        // finishing itself.
        Discovery.waitFor("the way back") { menu.isFinishing }
    }

    @Test
    fun infoShowsTheHoursAndStartsACall() {
        var restaurant: Restaurant? = null
        // onSuccess stores the fetched details in the local var that the wait below checks for
        // non-null.
        RestaurantService.create().getRestaurantDetails(1, null, null).subscribe(object : NetworkObserver<Restaurant>(false) {
            override fun onSuccess(response: Restaurant) { restaurant = response }
        })
        Discovery.waitFor("the details") { restaurant != null }
        val info = Robolectric.buildActivity(RestaurantInfoActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RestaurantInfoActivity::class.java).putExtra("EXTRA_RESTAURANT", restaurant)).setup().get()
        // Each day has its own row, so the hours TextView is looked up inside the Monday and
        // Sunday rows, not across the screen.
        assertEquals("10:00 - 21:00", info.findViewById<View>(R.id.monday).findViewById<TextView>(R.id.hours).text.toString())
        assertEquals(info.getString(R.string.closed), info.findViewById<View>(R.id.sunday).findViewById<TextView>(R.id.hours).text.toString())
        info.findViewById<View>(R.id.phone_container).performClick()
        // Robolectric only records the started intent, so no dialer opens; nextStartedActivity
        // takes the first one recorded.
        assertEquals(Intent.ACTION_DIAL, shadowOf(info).nextStartedActivity.action)
    }
}
