/*
 * Holds a restaurant as Gson reads it, together with helpers that format it for display: map
 * position, image URL, cuisine match, one day's hours, address line, next opening time and wait
 * estimate. Every constructor parameter has a default, so Kotlin also emits a no-arg constructor,
 * and fields the JSON leaves out keep the defaults declared here.
 */
package com.dordario.clickdishes.models.restaurant

import android.content.Context
import app.util.DateTimeUtil
import com.amap.api.maps2d.model.LatLng
import com.dordario.clickdishes.models.ImageSet
import com.dordario.clickdishes.models.order.DishCategory
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * A restaurant as listed in a search (with its distance from the searched point) or in full, with
 * menu and hours, from its details.
 */
class Restaurant(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("IsOpen") val isOpen: Boolean = false
) : Serializable {

    /**
     * An absent Address key leaves an empty Address, whose formatLocation gives "".
     */
    @SerializedName("Address") val address: Address = Address()
    @SerializedName("Rating") val rating: Float = 0f
    /**
     * Filled in search results, measured from the searched point; 0 otherwise.
     */
    @SerializedName("Distance") val distance: Float = 0f
    @SerializedName("Latitude") val latitude: Double = 0.0
    @SerializedName("Longitude") val longitude: Double = 0.0
    @SerializedName("PhoneNo") val phoneNo: String? = null
    @SerializedName("CountryCode") val countryCode: String? = null
    @SerializedName("IsBusy") val isBusy: Boolean = false
    @SerializedName("IsChainStore") val isChainStore: Boolean = false
    @SerializedName("IsFoodTruck") val isFoodTruck: Boolean = false
    @SerializedName("NextOpenTime") val nextOpenTime: NextOpenTime? = null
    @SerializedName("ImageSet") private val imageSet: ImageSet? = null
    @SerializedName("Hours") var hours: Array<BusinessHours>? = null
    @SerializedName("Categories") val categories: Array<DishCategory>? = null
    @SerializedName("Estimation") val estimation: IntArray? = null
    @SerializedName("Cuisines") private val cuisines: List<String>? = null
    @SerializedName("Promotions") val promotions: List<String>? = null

    val isClosed: Boolean get() = !isOpen

    /**
     * An AMap 2D LatLng, which is 0,0 when coordinates are absent.
     */
    val mapPosition: LatLng get() = LatLng(latitude, longitude)

    fun getImageUrl(context: Context): String? = imageSet?.getImageUrl(context)

    /**
     * Matches the cuisine's name against the server's name list; false when that list is null.
     */
    fun hasCategory(cuisine: Cuisine): Boolean = cuisines?.contains(cuisine.name) == true

    /**
     * The day's opening spans, e.g. "11:00 - 14:00, 17:00 - 21:00", or null on a closed day.
     */
    fun getBusinessHours(day: String): String? = hours
        ?.filter { it.day.equals(day, ignoreCase = true) }
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString { "${it.startTime} - ${it.endTime}" }

    class Address(
        @SerializedName("PlaceId") val placeId: String? = null,
        @SerializedName("Street") val street: String? = null,
        @SerializedName("City") val city: String? = null,
        @SerializedName("Walking") val walking: Float = 0f
    ) : Serializable {
        /**
         * Drops null and blank parts: a street alone gives just the street, and neither part gives
         * "".
         */
        fun formatLocation(restaurant: Restaurant): String =
            listOfNotNull(street, city).filter { it.isNotBlank() }.joinToString(", ")
    }

    /**
     * When a closed restaurant opens next, as an ISO date-time.
     */
    class NextOpenTime(@SerializedName("OpenTime") val openTime: String) : Serializable {
        fun getNextOpenTimeStamp(context: Context): String {
            // Takes the primary locale of the given context's configuration.
            val locale = context.resources.configuration.locale
            // Parses the ISO string so that its day can be compared with today.
            val date = DateTimeUtil.parseIsoDateTime(openTime).toDate()
            val time = DateTimeUtil.formatTime(openTime, locale)
            // Today shows only the time; any other day puts the weekday name and a space before
            // it.
            return if (DateTimeUtil.isSameDay(date, Date())) time else DateTimeUtil.getWeekdayName(date, locale) + " " + time
        }
    }

    companion object {
        /**
         * The estimated wait in minutes: "15-25 min" from [15, 25], "20 min" from [20], "" without.
         */
        fun getEstimationTimeText(context: Context?, estimation: IntArray?): String = when {
            // Null or empty gives "".
            estimation == null || estimation.isEmpty() -> ""
            // Equal bounds collapse, so [20, 20] gives "20 min"; the size check comes first, so a
            // one-element array is never read at index 1.
            estimation.size == 1 || estimation[0] == estimation[1] -> "${estimation[0]} min"
            else -> "${estimation[0]}-${estimation[1]} min"
        }
    }
}
