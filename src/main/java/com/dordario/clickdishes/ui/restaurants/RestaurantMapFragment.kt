/*
 * Shows the loaded restaurants both as pins on an AMap map and as a snapping card list, and keeps
 * the two in step. The `markers` map ties each pin to its Restaurant; setRestaurants rebuilds it
 * from RestaurantManager or bus events, and selectRestaurant swaps the chosen restaurant's pin for
 * an active one and moves the camera there. Card snaps and card taps drive selection, and marker
 * taps scroll the list to the matching card. The MapView gets onCreate, onResume, onPause,
 * onSaveInstanceState and onDestroy from this fragment, and bus events are received only between
 * onStart and onStop.
 */
package com.dordario.clickdishes.ui.restaurants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptor
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.clickdishescn.clickdishes.R
import app.bitmaps.IntentBitmapUtils
import app.data.LocationManager
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.HomeNavEvent
import app.events.LocationChangeEvent
import app.events.RestaurantLoadEvent
import com.dordario.clickdishes.event.RestaurantSearchEvent
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.restaurants.adapters.MapRestaurantAdapter
import com.dordario.clickdishes.ui.restaurants.adapters.SnapPositionHelper
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.fragment_restaurant_map_view.*
import java.util.HashMap

class RestaurantMapFragment : BaseFragment() {

    private lateinit var adapter: MapRestaurantAdapter
    /**
     * The one pin drawn as the current selection; it is also a key in markers, so replacing it
     * must update both.
     */
    private var activeMarker: Marker? = null
    /**
     * Pin icons built once per view in onViewCreated; addMarker checks closedIcon first, then
     * active or inactive.
     */
    private var activeIcon: BitmapDescriptor? = null
    private var inactiveIcon: BitmapDescriptor? = null
    private var closedIcon: BitmapDescriptor? = null

    private var mapView: MapView? = null
    private var aMap: AMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restaurant_map_view, container, false)
    }

    /**
     * Index from each pin this fragment added to its restaurant; it is cleared together with the
     * map in onDestroyView.
     */
    private val markers = HashMap<Marker, Restaurant>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showLoading(false)

        location_container.setOnClickListener {
            BusProvider.bus.post(HomeNavEvent(HomeActivity.PREVIOUS))
        }

        empty_view.showLocationPermissionView(10)
        // The empty view starts visible only when there is neither a known location nor location
        // permission.
        empty_view.visibility = if (LocationManager.location == null && !LocationManager.hasLocationPermission(context))
            View.VISIBLE
        else
            View.GONE

        action_list.setOnClickListener {
            BusProvider.bus.post(HomeNavEvent(0))
        }

        // Whenever the snap helper reports a position, that card's restaurant is selected and its
        // pin made active.
        SnapPositionHelper { selectRestaurant(it) }
                .attachToRecyclerView(list)

        adapter = MapRestaurantAdapter(object : MapRestaurantAdapter.OnRestaurantClickListener {
            override fun onRestaurantClick(restaurant: Restaurant, selected: Boolean) {
                // A tap on the already selected card opens the details screen, and a tap on any
                // other card scrolls the list to it; `context ?: return` leaves the listener if
                // the fragment is detached.
                if (selected)
                    RestaurantActivity.startRestaurantActivity(context ?: return, restaurant)
                else
                    scrollToRestaurant(restaurant)
            }
        })
        // With change animations off, a card redraws in place when its selection state changes.
        list.adapter = adapter
        (list.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        activeIcon = IntentBitmapUtils.getBitmapDescriptor(this, R.drawable.ic_map_pin)
        inactiveIcon = IntentBitmapUtils.getBitmapDescriptor(this, R.drawable.ic_map_pin_white)
        closedIcon = IntentBitmapUtils.getBitmapDescriptor(this, R.drawable.ic_map_pin_closed)

        // The MapView must receive onCreate with the saved state before initMap reads its map.
        mapView = map
        mapView?.onCreate(savedInstanceState)
        initMap()
    }

    private fun initMap() {
        // The map is set up once per view; onDestroyView drops aMap and the markers with the old
        // map view.
        if (aMap == null) {
            aMap = mapView!!.map
            aMap?.setMapLanguage(AMap.CHINESE)
            onMapReady()
        }
    }

    private fun onMapReady() {
        aMap?.let {
            it.setOnMarkerClickListener(AMap.OnMarkerClickListener(::onMarkerClick))
            // With a known location the camera starts there at zoom 13; without one it keeps the
            // map's default view.
            LocationManager.location?.let { location ->
                it.moveCamera(CameraUpdateFactory.newLatLngZoom(location.latLng, 13f))
            }
        }
        addRestaurantsFromManager()
        // showLoading(false) still calls RestaurantManager.loadInBackground, only with
        // showProgress off.
        showLoading(false)
    }

    private fun addRestaurantsFromManager() {
        setRestaurants(RestaurantManager.collection.toMutableList())
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        LocationManager.location?.let {
            // Mode 0 shows the "your location" string; any other mode shows the location's own
            // name.
            location_text.text = when (it.mode) {
                0 -> getString(R.string.your_location)
                else -> it.name
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    /**
     * The map and every reference into it are dropped before super, so the next view runs initMap
     * afresh instead of reusing pins from a destroyed map.
     */
    override fun onDestroyView() {
        mapView?.onDestroy()
        mapView = null
        aMap = null
        activeMarker = null
        markers.clear()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.bus.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.bus.unregister(this)
    }

    @Subscribe
    fun onLocationChange(event: LocationChangeEvent) {
        updateEmptyView()
        // Refreshes the empty view and starts a background load with the progress bar shown.
        showLoading(true)
    }

    @Subscribe
    fun onRestaurantLoadEvent(event: RestaurantLoadEvent) {
        // SUCCESS and ALREADY_UPDATED both apply event.list; any other status leaves pins and
        // cards as they are, but the empty view is still refreshed.
        when (event.status) {
            RestaurantLoadEvent.RestaurantLoadStatus.SUCCESS -> setRestaurants(event.list)
            RestaurantLoadEvent.RestaurantLoadStatus.ALREADY_UPDATED -> setRestaurants(event.list)
            else -> {}
        }
        updateEmptyView()
    }

    @Subscribe
    fun onRestaurantSearchEvent(event: RestaurantSearchEvent) {
        addRestaurantsFromManager()
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // Hidden only when a location is known and at least one pin exists.
        if (LocationManager.location != null && markers.isNotEmpty())
            empty_view.visibility = View.GONE
        else
            empty_view.visibility = View.VISIBLE
    }

    private fun showLoading(showLoading: Boolean) {
        RestaurantManager.loadInBackground(progress_bar, showProgress = showLoading)
    }

    private fun setRestaurants(list: List<Restaurant>) {
        // Returns early while the fragment is not added, before the adapter or synthetic views are
        // touched.
        if (!isAdded) return

        progressBar2.visibility = View.GONE

        adapter.setElements(list)

        // Existing pins are matched by restaurant id and moved; new restaurants get inactive pins.
        list.forEach {
            val marker = getMarkerByRestaurant(it)
            if (marker == null) {
                addMarker(it, false)
            } else {
                marker.setPosition(it.mapPosition)
            }
        }

        // Drop markers whose restaurant is no longer in the list
        markers.toMap().forEach { (marker, restaurant) ->
            if (!list.any { it.id == restaurant.id }) {
                // Iterating over the toMap copy lets entries be removed from markers inside the
                // loop.
                marker.remove()
                markers.remove(marker)
            }
        }

        // Re-runs selection for the adapter's current position so the active pin follows the new
        // list.
        selectRestaurant(adapter.selectedPosition)
    }

    private fun onMarkerClick(marker: Marker?): Boolean {
        if (!isAdded) return false
        // Returning true consumes the tap, so AMap does not run its own default marker-click
        // handling.
        scrollToRestaurant(getRestaurantByMarker(marker))
        return true
    }

    private fun scrollToRestaurant(restaurant: Restaurant?) {
        val index = adapter.indexOf(restaurant)
        // Scrolls only when the restaurant is found in the adapter.
        if (index != -1)
            list.layoutManager?.smoothScrollToPosition(list, RecyclerView.State(), index)
    }

    private fun getRestaurantByPosition(pos: Int): Restaurant? {
        return adapter.getItem(pos)
    }

    private fun selectRestaurant(position: Int) {
        // Stops when setSelectedPosition returns false; a position of -1 returns before any pin
        // changes.
        if (!adapter.setSelectedPosition(position))
            return

        if (position == -1) return
        // Put the previously active restaurant back with an inactive marker
        getRestaurantByMarker(activeMarker)?.let {
            // The old active entry leaves the index together with its pin, then the restaurant is
            // re-added with an inactive pin.
            activeMarker?.let { markers.remove(it) }
            activeMarker?.remove()
            activeMarker = null
            addMarker(it, false)
        }

        // Example: moving from card 0 to card 2 turns card 0's pin inactive, removes card 2's
        // inactive pin, animates the camera to card 2 at zoom 13 and adds an active pin that
        // becomes activeMarker.
        getRestaurantByPosition(position)?.let {
            val marker = getMarkerByRestaurant(it)
            markers.remove(marker)
            marker?.remove()

            aMap?.let { map ->
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(it.mapPosition, 13f))
                activeMarker = addMarker(it, true)
            }
        }
    }

    private fun addMarker(restaurant: Restaurant, isActive: Boolean): Marker? {
        val markerOptions = MarkerOptions()
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        markerOptions.position(restaurant.mapPosition)
        markerOptions.draggable(true)
        markerOptions.title(restaurant.name ?: "")
        // A closed restaurant always gets closedIcon, even when it is the selected one.
        markerOptions.icon(if (restaurant.isClosed) closedIcon else if (isActive) activeIcon else inactiveIcon)

        // With no map, addMarker returns null and nothing is recorded in markers.
        val marker = aMap?.addMarker(markerOptions)
        if (marker != null)
            markers[marker] = restaurant
        return marker
    }

    private fun getRestaurantByMarker(marker: Marker?): Restaurant? {
        return markers[marker]
    }

    private fun getMarkerByRestaurant(restaurant: Restaurant): Marker? {
        // Linear scan comparing ids; the first match wins.
        return markers.filterValues {
            it.id == restaurant.id
        }.keys.firstOrNull()
    }

    companion object {

        fun newInstance(): RestaurantMapFragment {
            return RestaurantMapFragment()
        }
    }
}
