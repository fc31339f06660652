/*
 * The stand-in backend's discovery endpoints, computed from the seed: restaurant search (distance
 * from the given point, walking minutes, open or closed from the hours, filters and sort), details,
 * dish details, banners, recommendations and cuisines.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Metres walked in a minute; the app's DistanceTimeUtil uses the same pace. */
const val WALKING_METRES_PER_MINUTE = 78.0

fun distanceMetres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/** 1 when one of a dish's option categories must be chosen, as a menu dish and an order line carry it in HasRequiredOptions. */
fun requiredOptions(categories: JsonArray?): Int = if (categories?.any { it.asJsonObject["Required"].asInt == 1 } == true) 1 else 0

class Discovery(private val seed: JsonObject, private val clock: () -> ZonedDateTime = { ZonedDateTime.now() }) {

    private val restaurants: List<JsonObject> get() = seed.getAsJsonArray("Restaurants").map { it.asJsonObject }

    private fun JsonObject.dbl(name: String) = get(name).asDouble

    private fun spans(r: JsonObject, day: DayOfWeek) = r.getAsJsonArray("Hours").map { it.asJsonObject }
        .filter { it.get("Day").asString.equals(day.getDisplayName(java.time.format.TextStyle.FULL, Locale.US), true) }
        .map { LocalTime.parse(it.get("StartTime").asString) to LocalTime.parse(it.get("EndTime").asString) }

    fun isOpen(r: JsonObject, now: ZonedDateTime = clock()): Boolean =
        spans(r, now.dayOfWeek).any { (start, end) -> !now.toLocalTime().isBefore(start) && now.toLocalTime().isBefore(end) }

    /** The start of the next opening span within a week, or null when it has no hours. */
    private fun nextOpenTime(r: JsonObject, now: ZonedDateTime): ZonedDateTime? = (0L..7L).asSequence().flatMap { offset ->
        val day = now.plusDays(offset).truncatedTo(ChronoUnit.DAYS)
        spans(r, day.dayOfWeek).map { day.with(it.first) }.sorted().asSequence()
    }.firstOrNull { it.isAfter(now) }

    /** The restaurant as the app reads it, with the parts that depend on the time and the point. */
    fun view(r: JsonObject, lat: Double?, lng: Double?, withMenu: Boolean): JsonObject {
        val now = clock()
        val out = r.deepCopy()
        if (!withMenu) out.remove("Categories")
        else out.getAsJsonArray("Categories").flatMap { it.asJsonObject.getAsJsonArray("Dishes") }.map { it.asJsonObject }
            .forEach { it.addProperty("HasRequiredOptions", requiredOptions(it.getAsJsonArray("DishOptions"))) }
        val open = isOpen(r, now)
        out.addProperty("IsOpen", open)
        if (!open) nextOpenTime(r, now)?.let {
            out.add("NextOpenTime", JsonObject().apply { addProperty("OpenTime", it.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)) })
        }
        if (lat != null && lng != null) {
            val metres = distanceMetres(lat, lng, r.dbl("Latitude"), r.dbl("Longitude"))
            out.addProperty("Distance", metres)
            out.getAsJsonObject("Address").addProperty("Walking", metres / WALKING_METRES_PER_MINUTE)
        }
        return out
    }

    private fun find(id: Int) = restaurants.firstOrNull { it.get("Id").asInt == id } ?: throw Refusal(404, "No restaurant $id")

    /** Nearest first, or most popular first; rating is a minimum, distance the longest walk in seconds. */
    fun search(q: Map<String, String>): List<JsonObject> {
        val lat = q["latitude"]?.toDoubleOrNull() ?: throw Refusal(400, "Bad latitude")
        val lng = q["longitude"]?.toDoubleOrNull() ?: throw Refusal(400, "Bad longitude")
        val rating = q["rating"]?.toDouble()
        val seconds = q["distance"]?.toDouble()
        val vegetarian = q["vegetarian"]?.let { it == "1" }
        val found = restaurants.map { view(it, lat, lng, false) }.filter { r ->
            (rating == null || r.dbl("Rating") >= rating) &&
                (seconds == null || r.getAsJsonObject("Address").dbl("Walking") * 60 <= seconds) &&
                (vegetarian == null || r.get("Vegetarian").asBoolean == vegetarian)
        }
        return if (q["sort"] == "popularity") found.sortedByDescending { it.get("Popularity").asInt }
        else found.sortedBy { it.dbl("Distance") }
    }

    fun details(id: Int, q: Map<String, String>): JsonObject =
        view(find(id), q["latitude"]?.toDoubleOrNull(), q["longitude"]?.toDoubleOrNull(), true)

    fun dish(restaurantId: Int, dishId: Int): JsonElement = find(restaurantId).getAsJsonArray("Categories")
        .flatMap { it.asJsonObject.getAsJsonArray("Dishes") }.firstOrNull { it.asJsonObject.get("Id").asInt == dishId }
        ?: throw Refusal(404, "No dish $dishId")

    fun banners(): JsonObject = JsonObject().apply { add("Promotions", seed.get("Banners")) }

    fun recommendations(q: Map<String, String>): JsonObject {
        val lat = q["latitude"]?.toDoubleOrNull()
        val lng = q["longitude"]?.toDoubleOrNull()
        val list = JsonArray()
        seed.getAsJsonArray("Recommendations").map { it.asJsonObject }.forEach { rec ->
            list.add(JsonObject().apply {
                add("Title", rec.get("Title"))
                add("Subtitle", rec.get("Subtitle"))
                add("Restaurants", JsonArray().also { a -> rec.getAsJsonArray("RestaurantIds").forEach { a.add(view(find(it.asInt), lat, lng, false)) } })
            })
        }
        return JsonObject().apply { add("Recommendations", list) }
    }

    fun cuisines(): JsonElement = seed.get("Cuisines")

    /** The cuisines of the restaurants within an hour's walk, the rewards category included. */
    fun localCuisines(q: Map<String, String>): JsonArray {
        val lat = q["latitude"]?.toDoubleOrNull() ?: return seed.getAsJsonArray("Cuisines")
        val lng = q["longitude"]?.toDoubleOrNull() ?: return seed.getAsJsonArray("Cuisines")
        val near = restaurants.filter { distanceMetres(lat, lng, it.dbl("Latitude"), it.dbl("Longitude")) <= 60 * WALKING_METRES_PER_MINUTE }
            .flatMap { r -> r.getAsJsonArray("Cuisines").map { it.asString } }.toSet()
        return JsonArray().also { out -> seed.getAsJsonArray("Cuisines").filter { it.asJsonObject.get("Name").asString in near }.forEach { out.add(it) } }
    }
}
