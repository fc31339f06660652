/*
 * Caches the list of nearby restaurants fetched from RestaurantService and reports every outcome
 * as a RestaurantLoadEvent posted on BusProvider.bus. loadInBackground decides whether to fetch
 * from shared state: the current LocationManager location, lastLocation and lastSyncTime. A fetch
 * is skipped unless it is forced, the device moved, or 300 seconds passed. The request runs on the
 * IO scheduler, and its callbacks run on the Android main thread, where they replace collection or
 * reset lastSyncTime. clear resets all cached state, so the next load always fetches.
 */
package app.data

import android.view.View
import app.constants.Timeouts
import app.events.BusProvider
import app.events.RestaurantLoadEvent
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.models.restaurant.RestaurantSearchFilter
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.enum_.RestaurantSearchSortMethod
import com.dordario.clickdishes.network.service.RestaurantService
import java.net.HttpURLConnection

object RestaurantManager {
    private val nowSeconds: Long get() {
        return System.currentTimeMillis() / 1000
    }

    private val isOutOfDate: Boolean get() {
        // Both values are in seconds, so the cache goes stale 300 seconds after the last sync. A
        // lastSyncTime of 0 makes the first call always stale.
        return nowSeconds - lastSyncTime > 300
    }

    /**
     * Returns the object itself.
     */
    val instance get() = this

    /**
     * Loading never touches this; only clear resets it.
     */
    var restaurant: Restaurant? = null

    /**
     * Holds the last successful response and is emptied by a 404 failure or by clear.
     */
    val collection: MutableCollection<Restaurant> = ArrayList()
    private var lastSyncTime: Long = 0
    private var lastLocation: Location? = null

    fun load() {
        loadInBackground()
    }

    fun clear() {
        restaurant = null
        collection.clear()
        lastSyncTime = 0
        lastLocation = null
    }

    private fun hasMovedLocation(location: Location): Boolean {
        if (lastLocation == null)
            return true

        // Before any fetch lastLocation is null, so the first location always counts as moved;
        // afterwards a distanceTo result above 100 triggers a refetch.
        return lastLocation!!.distanceTo(location) > 100f
    }

    fun loadInBackground(progressBar: View? = null,
                         isForced: Boolean = false,
                         showProgress: Boolean = false,
                         searchFilter: RestaurantSearchFilter? = null,
                         sortMethod: RestaurantSearchSortMethod = RestaurantSearchSortMethod.DISTANCE) {
        val location = LocationManager.location

        // Without a location, no request is sent and cached state stays as it is; listeners get
        // FAILURE with a null list.
        if (location == null) {
            BusProvider.bus.post(
                RestaurantLoadEvent(
                    RestaurantLoadEvent.RestaurantLoadStatus.FAILURE,
                    null,
                    showProgress,
                    isForced
                )
            )

            return
        }

        // Example: an unforced call 120 seconds after the last sync, from a spot 40 away by
        // distanceTo, posts the cached list as ALREADY_UPDATED without a request.
        if (!isForced && !hasMovedLocation(location) && !isOutOfDate) {
            BusProvider.bus.post(
                RestaurantLoadEvent(
                    RestaurantLoadEvent.RestaurantLoadStatus.ALREADY_UPDATED,
                    collection.toList(),
                    showProgress,
                    isForced
                )
            )

            return
        }

        // These are recorded before the request is sent, so later unforced calls answer
        // ALREADY_UPDATED until 300 seconds pass or the device moves; a failure makes the next
        // load stale again.
        lastLocation = location
        lastSyncTime = nowSeconds

        // A null vegetarian filter sends null, true sends 1 and false sends 0; the request times
        // out after 10 units of Timeouts.timeUnit.
        val observable = RestaurantService.Factory.create()
            .searchRestaurants(
                sortMethod = sortMethod,
                latitude = location.latitude,
                longitude = location.longitude,
                rating = searchFilter?.rating,
                distance = searchFilter?.distance,
                vegetarian = if (searchFilter?.isVegetarian != null) if (searchFilter.isVegetarian!!) 1 else 0 else null

            )
            .timeout(10, Timeouts.timeUnit)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        // The progress flag passed to NetworkObserver is true only when showProgress is set and no
        // restaurants are cached yet.
        observable.subscribe(object : NetworkObserver<ArrayList<Restaurant>>(showProgress && collection.isEmpty(), progressBarView = progressBar) {
            override fun onSuccess(response: ArrayList<Restaurant>) {
                super.onSuccess(response)
                // The response replaces the cache rather than merging into it, so restaurants
                // missing from it are dropped.
                collection.clear()
                collection.addAll(response)

                BusProvider.bus.post(
                    RestaurantLoadEvent(
                        RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS,
                        collection.toList(),
                        showProgress,
                        isForced
                    )
                )
            }

            override fun showMessage(status: Int, message: String) {
                // A 404 shows no message, because onFailure below treats it as an empty result.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    return
                }

                super.showMessage(status, message)
            }

            override fun onNetworkFailure(message: String) {
                super.onNetworkFailure(message)
                // Zeroing the sync time makes the next unforced call fetch again, even from the
                // same location.
                lastSyncTime = 0
                BusProvider.bus.post(
                    RestaurantLoadEvent(
                        RestaurantLoadEvent.RestaurantLoadStatus.NETWORK_FAILURE,
                        null,
                        showProgress,
                        isForced
                    )
                )
            }

            override fun onFailure(status: Int) {
                super.onFailure(status)
                // A 404 empties the cache but keeps lastSyncTime. Unforced loads within 300
                // seconds from the same place then answer ALREADY_UPDATED with an empty list. Any
                // other status zeroes lastSyncTime instead.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    collection.clear()
                } else {
                    lastSyncTime = 0
                }

                BusProvider.bus.post(
                    RestaurantLoadEvent(
                        RestaurantLoadEvent.RestaurantLoadStatus.FAILURE,
                        null,
                        showProgress,
                        isForced
                    )
                )
            }
        })
    }
}
