/*
 * Keeps the device's location state in DeviceTokenProvider storage and decides which location the
 * app treats as active. A stored selected location takes precedence over the current device fix. A
 * fix that arrives through the platform Location overload is stored as current. It also becomes
 * the custom and selected location while nothing is selected or the selection's mode is 0, and it
 * is posted on BusProvider.bus. Separate checks report whether system location is on and whether
 * coarse location permission is granted.
 */
package app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import app.events.BusProvider
import app.events.LocationChangeEvent

object LocationManager {

    /**
     * Created lazily, so storage is first touched by the first location call.
     */
    private val devicePrefs: DeviceTokenProvider by lazy { DeviceTokenProvider() }

    val instance get() = this

    /**
     * A null fix, or one at exactly 0.0, 0.0, is dropped without being stored or posted.
     */
    fun onLocationChanged(location: Location?) {
        if (location == null)
            return
        if (location.latitude == 0.0 && location.longitude == 0.0)
            return
        val loc = com.dordario.clickdishes.models.Location(location)

        // While the current fix is in use, the fix is marked selected and written through
        // customLocation, so location keeps returning the newest fix.
        if (LocationManager.isUsingCurrentLocation()) {
            loc.selected = true
            customLocation = loc
        }

        devicePrefs.setCurrentLocation(loc)
        // Posted only after storage is written; the event carries the platform Location, not the
        // model.
        BusProvider.bus.post(LocationChangeEvent(location))
    }

    /**
     * A place the user picked stands for a fix: it becomes the selected location.
     */
    fun onLocationChanged(location: com.dordario.clickdishes.models.Location) = setSelectedLocation(location)

    /**
     * The user's choice, which is also the selected location that location reads first.
     */
    var customLocation: com.dordario.clickdishes.models.Location?
        get() = devicePrefs.getCustomLocation()
        set(value) {
            devicePrefs.setCustomLocation(value)
            devicePrefs.setSelectedLocation(value)
        }

    // Active location
    val location: com.dordario.clickdishes.models.Location? get() {
        // Example: with a selected location stored, this returns it even when a newer fix is
        // stored as current.
        if (devicePrefs.getSelectedLocation() != null)
            return devicePrefs.getSelectedLocation()
        return devicePrefs.getCurrentLocation()
    }

    fun isUsingCurrentLocation(): Boolean {
        // A missing selected location counts as mode 0, so with nothing selected the device fix is
        // in use.
        return (devicePrefs.getSelectedLocation()?.mode ?: 0) == 0
    }

    fun isLocationEnabled(context: Context): Boolean {
        // On API 19 and above, it reads LOCATION_MODE; a missing setting is logged and falls
        // through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(context.contentResolver,
                        Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) {
                com.orhanobut.logger.Logger.e("Failed to check if location is enabled.", e)
            }
        } else {
            // Before API 19, any non-empty list of allowed providers counts as enabled.
            val locationProviders = Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
            return !TextUtils.isEmpty(locationProviders)
        }
        return false
    }

    fun setSelectedLocation(location: com.dordario.clickdishes.models.Location) {
        devicePrefs.setSelectedLocation(location)
    }

    val currentLocation: com.dordario.clickdishes.models.Location? get() = devicePrefs.getCurrentLocation()

    /**
     * Only coarse location permission is checked; a null context returns false.
     */
    fun hasLocationPermission(context: Context?): Boolean {
        if (context == null)
            return false

        if (androidx.core.content.ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }
}
