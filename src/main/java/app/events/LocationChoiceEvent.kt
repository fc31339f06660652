/*
 * Data class around one Location; equality follows that location's own equals.
 */
package app.events

import com.dordario.clickdishes.models.Location

data class LocationChoiceEvent(val location: Location)
