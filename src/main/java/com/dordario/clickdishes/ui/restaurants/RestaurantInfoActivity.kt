/*
 * Shows one restaurant's name, address, phone, map marker and weekly business hours, with a button
 * for directions and a tappable phone row that opens the dialer. The Restaurant is read from the
 * saved-state bundle when the activity is recreated, otherwise from the launching intent, both
 * under "EXTRA_RESTAURANT", and onSaveInstanceState writes it back under that key. The embedded
 * MapView is forwarded each lifecycle callback the activity overrides. Views are found through a
 * lazily filled id cache. onCreate must set the layout and read the restaurant before initMap,
 * showRestaurantDetails and showBusinessHours, since all three read it.
 */
package com.dordario.clickdishes.ui.restaurants

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.clickdishescn.clickdishes.R
import app.analytics.AnalyticsTracker
import com.dordario.clickdishes.getBitmapDescriptor
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.shared.BaseActivity
import app.util.DateTimeUtil
import app.util.DeviceInfoHelper
import app.util.FirebaseLoggingUtil
import app.util.PhoneNumberUtil
import com.dordario.clickdishes.view.BusinessHoursView
import java.text.DateFormatSymbols
import java.util.Locale

class RestaurantInfoActivity : BaseActivity() {
    private var mapView: MapView? = null
    private var aMap: AMap? = null
    private var markerOptions: MarkerOptions? = null

    private lateinit var restaurant: Restaurant

    /**
     * Maps a view id to the view found for it; created on the first lookup, not at construction.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * On a cache miss this calls findViewById and stores the result; a stored null still reads as
     * a miss, so that id is searched again on the next call.
     */
    fun getCachedView(id: Int): View? {
        var view: View?
        if (viewCache == null) viewCache = HashMap()
        view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_info)

        setSupportActionBar(getCachedView(R.id.toolbar) as Toolbar?)
        setHomeActionBar(null, R.drawable.ic_back_black)

        // The cast to non-null Restaurant throws if neither source holds one, so callers must put
        // a Restaurant extra under this key.
        restaurant = if (savedInstanceState != null) {
            savedInstanceState.getSerializable("EXTRA_RESTAURANT") as Restaurant
        } else {
            intent.getSerializableExtra("EXTRA_RESTAURANT") as Restaurant
        }
        FirebaseLoggingUtil.logActivity(this)

        mapView = findViewById<MapView>(R.id.map)
        // The MapView gets the saved bundle before initMap reads its map, so the map has been
        // created by then.
        mapView?.onCreate(savedInstanceState)
        initMap()

        showRestaurantDetails()

        // Moves the toolbar down by statusBarHeight, the top margin its layout params get here.
        clearLightStatusBar()
        val toolbar = getCachedView(R.id.toolbar) as ViewGroup
        val layoutParams = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = statusBarHeight

        (getCachedView(R.id.directions) as Button)
            .setOnClickListener { openDirections() }
        (getCachedView(R.id.phone_container) as ConstraintLayout)
            .setOnClickListener { callRestaurant() }


        showBusinessHours()
        // Analytics
        AnalyticsTracker.trackRestaurantFavorite(restaurant)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("EXTRA_RESTAURANT", restaurant) // For view state restoration
        mapView?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        // The map is torn down before super.onDestroy, mirroring onCreate, where it is created
        // after super.onCreate.
        mapView?.onDestroy()
        super.onDestroy()
    }

    /*
     * Util
     */
    private fun initMap() {
        if (aMap == null) {
            aMap = mapView!!.map
            aMap?.setMapLanguage(AMap.CHINESE)
            // The null check above makes the marker placement and camera move happen only once.
            addRestaurantMarker()
        }
    }

    private fun showRestaurantDetails() {
        val restaurantName = (getCachedView(R.id.name) as TextView?)!!
        restaurantName.text = restaurant.name ?: ""

        val addressView = (getCachedView(R.id.address) as TextView?)!!
        // The address text comes from the address object, which is also given the restaurant to
        // format with.
        addressView.text = restaurant.address.formatLocation(restaurant)


        // Phone
        val phoneNo = (getCachedView(R.id.phone) as TextView?)!!
        // Formatting runs only when phoneNo is non-null, and in that case countryCode must also be
        // non-null or the !! throws.
        phoneNo.text = if (restaurant.phoneNo == null) "" else PhoneNumberUtil.formatNational(
            restaurant.phoneNo!!, restaurant.countryCode!!
        )

    }

    // Places the restaurant marker on the map and centers the camera on it
    private fun addRestaurantMarker() {
        markerOptions = MarkerOptions()
        markerOptions?.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        markerOptions?.position(restaurant.mapPosition)
        markerOptions?.draggable(true)
        markerOptions?.icon(getBitmapDescriptor(this, R.drawable.ic_map_pin))
        aMap?.addMarker(markerOptions)
        // Centers on the same mapPosition as the marker at zoom 13 in one step, without animation.
        aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(restaurant.mapPosition, 13F))
    }

    /**
     * Does nothing without a phone number; ACTION_DIAL only opens the dialer with the number
     * filled in and does not place the call, and failures are logged rather than shown to the
     * user.
     */
    private fun callRestaurant() {
        if (restaurant.phoneNo == null) {
            return
        }
        try {
            val phoneNumber: String = PhoneNumberUtil.formatRfc3966(restaurant.phoneNo!!)

            val phoneIntent = Intent(Intent.ACTION_DIAL)
            phoneIntent.data = Uri.parse(phoneNumber)
            startActivity(phoneIntent)
        } catch (e: ActivityNotFoundException) {
            com.orhanobut.logger.Logger.e("Could not find activity to handle dial action.")
        } catch (e: Exception) {
            com.orhanobut.logger.Logger.e("Failed to start call activity. " + e.message)
        }
    }

    private fun openDirections() {
        // Prefer the installed Amap app, otherwise fall back to the web map
        if (DeviceInfoHelper.isAppInstalled("com.autonavi.minimap")) {
            try {
                // For a latitude of 31.2 and a longitude of 121.5 the tail reads
                // "&lat=31.2&lon=121.5&dev=0"; the name is passed through Uri.encode so spaces and
                // reserved characters cannot break the query.
                val url = "androidamap://viewMap?sourceApplication=" +
                        getString(R.string.app_name) +
                        "&poiname=" + Uri.encode(restaurant.name) +
                        "&lat=" + restaurant.mapPosition.latitude +
                        "&lon=" + restaurant.mapPosition.longitude + "&dev=0"
                startActivity(Intent.parseUri(url, 0))
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached when the app is missing or its intent fails; this link puts mapPosition.longitude before
        // mapPosition.latitude, the reverse of the app link.
        val uri = "https://uri.amap.com/marker?" +
                "position=" + restaurant.mapPosition.longitude + "," + restaurant.mapPosition.latitude +
                "&name=" + Uri.encode(restaurant.name)
        // The web link is opened with ACTION_VIEW, so whatever app handles https links shows it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(intent)
    }

    private fun showBusinessHours() {
        // The US locale keeps today's name in English, matching the English weekday names compared
        // against it below.
        val currentDay = DateTimeUtil.getWeekdayName(
            DateTimeUtil.now().toDate(),
            Locale.US
        )
        val dayFormat = DateFormatSymbols.getInstance(Locale.US)
        // DateFormatSymbols.weekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7); entry 0
        // is filler that matches no branch, so its view is null and it is skipped.
        for (day in dayFormat.weekdays) {
            val view: BusinessHoursView?
            when (day.toLowerCase(Locale.US)) {
                "sunday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.sunday)
                "monday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.monday)
                "tuesday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.tuesday)
                "wednesday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.wednesday)
                "thursday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.thursday)
                "friday" -> view =
                    (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.friday)
                "saturday" -> view = (getCachedView(R.id.root) as FrameLayout?)!!.findViewById(R.id.saturday)
                else -> view = null
            }
            if (view != null) {
                // Only the row whose name equals today's ignoring case is marked active, e.g. on a
                // Wednesday just the wednesday row.
                view.setActive(day.toLowerCase() == currentDay.toLowerCase())
                // Hours are looked up by the English day name as it comes from the array, such as
                // "Wednesday".
                view.setHours(restaurant.getBusinessHours(day))
            }
        }
    }

    companion object
}
