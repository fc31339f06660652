package app.data

import app.events.BusProvider
import app.events.RestaurantLoadEvent
import app.events.RestaurantLoadEvent.RestaurantLoadStatus.ALREADY_UPDATED
import app.events.RestaurantLoadEvent.RestaurantLoadStatus.NETWORK_FAILURE
import app.events.RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.ui.Screens
import com.dordario.clickdishes.ui.home.Discovery
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestaurantManagerTest {
    private val events = mutableListOf<RestaurantLoadEvent>()

    @Subscribe
    fun onLoad(event: RestaurantLoadEvent) {
        events += event
    }

    @Test
    fun anUnforcedLoadNearTheLastOneAnswersFromTheCacheAndAMoveLoadsAgain() {
        Discovery.setUp()
        BusProvider.bus.register(this)
        RestaurantManager.loadInBackground(isForced = true)
        Discovery.waitFor("the first load") { events.lastOrNull()?.status == SUCCESS }
        RestaurantManager.loadInBackground()
        Discovery.waitFor("the cached answer") { events.last().status == ALREADY_UPDATED }
        assertEquals(3, events.last().list.size)
        LocationManager.customLocation = Location(30.2741, 120.1551, "Hangzhou", null, 1)
        RestaurantManager.loadInBackground()
        Discovery.waitFor("a new load") { events.last().status == SUCCESS && events.count { it.status == SUCCESS } == 2 }
        BusProvider.bus.unregister(this)
    }

    @Test
    fun anUnforcedLoadAfterAFailedOneLoadsAgain() {
        Discovery.setUp()
        BusProvider.bus.register(this)
        val online = Screens.offline()
        RestaurantManager.loadInBackground(isForced = true)
        Discovery.waitFor("the failed load") { events.lastOrNull()?.status == NETWORK_FAILURE }
        online()
        RestaurantManager.loadInBackground()
        Discovery.waitFor("a new load") { events.last().status != NETWORK_FAILURE }
        assertEquals(SUCCESS, events.last().status)
        assertEquals(3, events.last().list.size)
        BusProvider.bus.unregister(this)
    }
}
