package com.dordario.clickdishes.ui.home.adapters

import com.dordario.clickdishes.models.Location
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererContent

/**
 * An adapter to handle the location selection interface
 */
class LocationAdapter :
    RendererAdapter<Any>(LocationRendererFactory().createRendererBuilder()) {

    /**
     * The previous selection is kept so it can be unmarked when another location is selected.
     */
    private var selectedLocation: Location? = null
    private var currentLocation: Location? = null
    private var customLocation: Location? = null

    // Placeholder item shown when no current location is available; the custom location is
    // inserted below it
    private val headerContent: RendererContent<Void> = RendererContent<Void>(null, 0)

    /**
     * Add the current location to the location list (In the top position)
     * @param current - The location to add
     */
    fun addCurrentLocation(current: Location?) {
        if (current == null) {
            // With no location, the placeholder is appended at the end, and one is appended on
            // each such call.
            add(collection.size, headerContent)
            return
        }
        // A real current location replaces the placeholder.
        var index = indexOf(headerContent)

        if (index != -1) {
            removeAt(index)

        }
        currentLocation?.let {
            // The new current location stays selected only if the selected location's mode is 0.
            current.isSelected =
                selectedLocation != null && selectedLocation!!.mode == 0
            if (current.isSelected) {
                selectLocation(current)
            }
            // The old current location is replaced in place if it is still listed; otherwise the
            // new one goes to the top.
            index = indexOf(it)
            if (index > -1) {
                set(index, current)
            } else {
                add(0, current)
            }
        } ?: run {
            add(0, current)
        }
        currentLocation = current
    }

    /**
     * Add the custom location to the location list (Placed under the current location)
     * @param custom - The location to add
     */
    fun addCustomLocation(custom: Location) {
        customLocation?.run {
            val index = indexOf(this)
            set(index, custom)
        } ?: run {   // indexOf current location + 1 ... so as to place the custom location just after the current location
            // With no current location, indexOf returns -1, so this starts at 0. Current at 0
            // gives 1; placeholder at 2 gives 3; neither present gives 0, which appends at the
            // end.
            var index = indexOf(currentLocation) + 1

            index = index.coerceAtLeast(indexOf(headerContent) + 1)
            if (index == 0) {
                index = collection.size
            }
            add(index, custom)
        }
        customLocation = custom
    }

    /**
     * Set a location as the selected one
     * @param location - The location to select
     */
    fun selectLocation(location: Location) {
        // The previous selection is unmarked first; a null previous selection is skipped.
        setSelected(selectedLocation, false)
        setSelected(location, true)
        selectedLocation = location
    }

    /**
     * Without location services or permission, the error row takes the current location's place.
     */
    fun showEmptyList() {
        if (currentLocation != null) clearCurrentLocation()
        else if (indexOf(headerContent) == -1) add(0, headerContent)
    }

    /**
     * Remove the current location from the list
     */
    fun clearCurrentLocation() {
        set(0, headerContent)
        currentLocation = null
    }

    /**
     * Set the isSelected parameter of a given location which will determine if it is marked as
     * selected and colored differently
     * @param location - The Location to mark as selected
     * @param isSelected - The value to assign to the selected index
     */
    private fun setSelected(location: Location?, isSelected: Boolean) {
        if (location != null) {
            location.isSelected = isSelected
            val index = indexOf(location)
            // A location not in the list only gets its flag changed; set re-binds listed ones.
            if (index >= 0) {
                set(index, location)
            }
        }
    }
}
