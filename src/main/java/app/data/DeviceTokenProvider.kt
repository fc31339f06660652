/*
 * Keeps device state in the "device" SharedPreferences file. Flags and counters are stored as
 * plain values, and locations as Gson JSON strings. Each property looks the file up again when
 * read, so separate instances see the same data. Every write goes through apply(), which updates
 * memory at once and saves to disk in the background.
 */
package app.data

import android.content.Context
import android.content.SharedPreferences
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.Location
import com.google.gson.Gson

/**
 * What this installation keeps about its device, in SharedPreferences: the push token and its
 * reminders, and the current, custom and selected locations.
 */
class DeviceTokenProvider {
    /**
     * Turns Location objects to and from the JSON kept under each location key.
     */
    private val gson = Gson()

    /**
     * Needs App.application, which App.onCreate sets, before first use.
     */
    private val prefs: SharedPreferences
        get() = App.application.getSharedPreferences("device", Context.MODE_PRIVATE)

    //region Push

    fun isPushEnabled(): Boolean = prefs.getBoolean("push_enabled", true)

    fun saveToken(token: String) = prefs.edit().putString("push_token", token).apply()

    /**
     * False until setTokenRegistered(true) is called, including on a fresh install.
     */
    fun isTokenRegistered(): Boolean = prefs.getBoolean("token_registered", false)

    fun setTokenRegistered(registered: Boolean) = prefs.edit().putBoolean("token_registered", registered).apply()

    var isGlobalPushReminderShown: Boolean
        get() = prefs.getBoolean("global_push_reminder_shown", false)
        set(value) = prefs.edit().putBoolean("global_push_reminder_shown", value).apply()

    var isOrderPushReminderShown: Boolean
        get() = prefs.getBoolean("order_push_reminder_shown", false)
        set(value) = prefs.edit().putBoolean("order_push_reminder_shown", value).apply()

    /**
     * Reads 0 until first set. Nothing here increments it, so callers read it, add and write it
     * back.
     */
    var launchCount: Int
        get() = prefs.getInt("launch_count", 0)
        set(value) = prefs.edit().putInt("launch_count", value).apply()

    //endregion

    //region Locations

    private fun location(key: String): Location? = prefs.getString(key, null)?.let { gson.fromJson(it, Location::class.java) }

    /**
     * Storing null removes the key, so the matching getter returns null again.
     */
    private fun setLocation(key: String, location: Location?) =
        prefs.edit().putString(key, location?.let { gson.toJson(it) }).apply()

    fun getCurrentLocation(): Location? = location("current_location")

    fun setCurrentLocation(location: Location?) = setLocation("current_location", location)

    fun getCustomLocation(): Location? = location("custom_location")

    fun setCustomLocation(location: Location?) = setLocation("custom_location", location)

    /**
     * Kept apart from the current and custom locations, and none of the three setters changes
     * another.
     */
    fun getSelectedLocation(): Location? = location("selected_location")

    fun setSelectedLocation(location: Location?) = setLocation("selected_location", location)

    //endregion
}
