/*
 * Wraps the app's Location; the secondary constructor first converts an Android platform location.
 */
package app.events

import com.dordario.clickdishes.models.Location

data class LocationChangeEvent(val location: Location) {

    constructor(loc: android.location.Location): this(Location(loc))
}
