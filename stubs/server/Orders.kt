/*
 * Stand-in backend, orders after sending (the restaurant's side can't be had): a sent order moves
 * pending -> accepted -> preparing -> ready -> completed, one status every stub.orderStepMs
 * milliseconds (a minute unless the setting says otherwise), reckoned from its send time whenever
 * it is read. A busy restaurant (IsBusy in seed.json) refuses it at the step where it would accept.
 * Cancel, history, one order, reorder and rating are real endpoints on the same orders.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

private val books = WeakHashMap<State, Orders>()

/** The orders of this backend, one store per State. */
val State.orders: Orders get() = synchronized(books) { books.getOrPut(this) { Orders(this) } }

class Orders(private val state: State) {
    private val all = ConcurrentHashMap<Int, JsonObject>()
    private val sentAt = ConcurrentHashMap<Int, Long>()
    private var nextId = 5000
    private val steps = listOf("pending", "accepted", "preparing", "ready", "completed")

    private val stepMs: Long get() = System.getProperty("stub.orderStepMs")?.toLong() ?: 60_000L

    private fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun restaurant(id: Int): JsonObject =
        state.seed.getAsJsonArray("Restaurants").map { it.asJsonObject }.firstOrNull { it["Id"].asInt == id }
            ?: throw Refusal(404, "No restaurant $id")

    /** A new draft of the customer's with these cart lines. */
    @Synchronized
    fun draft(customer: Customer, restaurantId: Int, cartItems: JsonArray): JsonObject {
        val r = restaurant(restaurantId)
        val id = nextId++
        val total = cartItems.sumOf { it.asJsonObject["Price"].asDouble * (it.asJsonObject["Quantity"]?.asInt ?: 1) }
        val order = JsonObject().apply {
            addProperty("Id", id)
            addProperty("CustomerId", customer.id)
            addProperty("OrderStatus", "draft")
            addProperty("ShortCode", "%04d".format(id % 10000))
            addProperty("OrderDate", iso(System.currentTimeMillis()))
            addProperty("RestaurantId", restaurantId)
            add("Restaurant", r)
            addProperty("RestaurantName", r["Name"].asString)
            addProperty("RestaurantPhoneNo", r["PhoneNo"].asString)
            addProperty("RestaurantCountryCode", r["CountryCode"].asString)
            addProperty("RestaurantLatitude", r["Latitude"].asDouble)
            addProperty("RestaurantLongitude", r["Longitude"].asDouble)
            add("RestaurantImageSet", r["ImageSet"])
            add("CartItems", cartItems.deepCopy())
            addProperty("TotalCost", total)
            addProperty("Currency", r["Currency"].asString)
            add("CurrentUser", JsonObject().apply {
                addProperty("CustomerId", customer.id)
                addProperty("Name", customer.name)
                add("Dishes", cartItems.deepCopy())
                addProperty("Rating", 0f)
                addProperty("Subtotal", total)
            })
        }
        all[id] = order
        return order
    }

    private fun owned(token: String?, orderId: Int): JsonObject {
        val customer = state.customer(token)
        return all[orderId]?.takeIf { it["CustomerId"].asInt == customer.id } ?: throw Refusal(404, "No order $orderId")
    }

    /** The status now: a sent order's is reckoned from the time since sending. */
    private fun status(order: JsonObject): String {
        val stored = order["OrderStatus"].asString
        val sent = sentAt[order["Id"].asInt] ?: return stored
        if (stored != "pending") return stored
        val step = ((System.currentTimeMillis() - sent) / stepMs).toInt().coerceAtMost(steps.size - 1)
        if (step >= 1 && restaurant(order["RestaurantId"].asInt)["IsBusy"]?.asBoolean == true) {
            order.addProperty("OrderStatus", "rejected")
            order.add("RejectionInfo", JsonObject().apply { addProperty("Message", "The restaurant is too busy to take your order") })
            return "rejected"
        }
        return steps[step]
    }

    /** The order as the app reads it, with the flags of its current status. */
    private fun view(order: JsonObject): JsonObject {
        val status = status(order)
        val readyAt = (sentAt[order["Id"].asInt] ?: 0L) + 3 * stepMs
        return order.deepCopy().apply {
            addProperty("OrderStatus", status)
            addProperty("IsCancellable", status == "pending")
            addProperty("IsModifiable", status == "accepted" || status == "preparing")
            addProperty("IsLastMinute", status == "ready")
            addProperty("TotalPickupTime", 2 * stepMs)
            addProperty("RemainingPickupTime", (readyAt - System.currentTimeMillis()).coerceAtLeast(0))
            if (sentAt.containsKey(order["Id"].asInt)) addProperty("PickupTime", iso(readyAt))
        }
    }

    fun get(token: String?, orderId: Int): JsonObject = view(owned(token, orderId))

    fun send(token: String?, orderId: Int): JsonObject {
        val order = owned(token, orderId)
        if (order["OrderStatus"].asString != "draft") throw Refusal(409, "The order was already sent")
        if (order.getAsJsonArray("CartItems").size() == 0) throw Refusal(400, "The order is empty")
        sentAt[orderId] = System.currentTimeMillis()
        order.addProperty("OrderStatus", "pending")
        order.addProperty("SendDate", iso(sentAt.getValue(orderId)))
        return view(order)
    }

    /** Only before the restaurant accepts; after that the app offers a call instead. */
    fun cancel(token: String?, orderId: Int) {
        val order = owned(token, orderId)
        if (status(order) != "pending") throw Refusal(409, "The restaurant has already accepted this order")
        order.addProperty("OrderStatus", "canceled")
    }

    /** The customer's sent orders, newest first, a page at a time (pages count from 1). */
    fun history(token: String?, page: Int, limit: Int): Page<JsonObject> {
        val customer = state.customer(token)
        val sent = all.values.filter { it["CustomerId"].asInt == customer.id && sentAt.containsKey(it["Id"].asInt) }
            .sortedByDescending { sentAt.getValue(it["Id"].asInt) }
        val rows = sent.drop((page - 1) * limit).take(limit).map { order ->
            val view = view(order)
            val r = order.getAsJsonObject("Restaurant")
            JsonObject().apply {
                listOf("Id", "SendDate", "Currency", "ShortCode", "PickupTime").forEach { add(it, view[it]) }
                addProperty("Status", view["OrderStatus"].asString)
                addProperty("Name", r["Name"].asString)
                add("Url", r.getAsJsonObject("ImageSet")["Medium"])
                addProperty("Price", order["TotalCost"].asDouble)
                add("Dishes", JsonArray().apply { order.getAsJsonArray("CartItems").forEach { add(it.asJsonObject["Name"]) } })
                addProperty("RestaurantIsFoodTruck", if (r["IsFoodTruck"].asBoolean) 1 else 0)
                addProperty("Address", r.getAsJsonObject("Address")["Street"].asString)
            }
        }
        return Page(rows, page, maxOf(1, (sent.size + limit - 1) / limit))
    }

    /** A new draft with the same dishes. */
    fun reorder(token: String?, orderId: Int): JsonObject {
        val order = owned(token, orderId)
        return view(draft(state.customer(token), order["RestaurantId"].asInt, order.getAsJsonArray("CartItems")))
    }

    /** Stores the customer's rating of an order; answers the rating. */
    fun rate(token: String?, orderId: Int, body: JsonObject): Int {
        val order = owned(token, orderId)
        val rating = body["rating"]?.asFloat ?: throw Refusal(400, "Missing rating")
        if (rating < 1 || rating > 5) throw Refusal(400, "A rating is 1 to 5 stars")
        order.getAsJsonObject("CurrentUser").apply {
            addProperty("Rating", rating)
            addProperty("RatingMessage", body["review"]?.asString.orEmpty())
        }
        return rating.toInt()
    }
}
