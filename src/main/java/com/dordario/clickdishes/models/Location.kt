package com.dordario.clickdishes.models

import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.help.Tip
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A place the user can order around. mode 0 is the device's current location, 1 a custom one,
 * 2 a preset one. Equality leaves the selection out.
 */
data class Location(
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("Mode") val mode: Int = 0
) : Serializable {

    constructor(location: android.location.Location) : this(location.latitude, location.longitude)

    constructor(tip: Tip) : this(tip.point.latitude, tip.point.longitude, tip.name, tip.address, 1)

    @SerializedName("Selected")
    var selected: Boolean = false

    var isSelected: Boolean
        get() = selected
        @JvmName("setIsSelected") set(value) { selected = value }

    val latLng: LatLng get() = LatLng(latitude, longitude)

    /**
     * In metres.
     */
    fun distanceTo(other: Location): Float {
        val results = FloatArray(1)
        android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results)
        return results[0]
    }
}
