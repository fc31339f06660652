/*
 * Stand-in backend, orders after sending (the restaurant's side can't be had), on the orders of the
 * ordering stand-in (Cart.kt): a sent order moves pending -> accepted -> preparing -> ready ->
 * completed, one status every stub.orderStepMs milliseconds (a minute unless the setting says
 * otherwise), reckoned from its send time whenever it is read. A busy restaurant (IsBusy in
 * seed.json) refuses it at the step where it would accept. A refused or cancelled order gives back
 * what it did to the customer's points. Cancel, history, one order, reorder and rating are real
 * endpoints on the same orders.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

class Orders(private val state: State) {
    private val steps = listOf("pending", "accepted", "preparing", "ready", "completed")

    private val stepMs: Long get() = System.getProperty("stub.orderStepMs")?.toLong() ?: 60_000L

    private fun sentAt(order: JsonObject): Long? =
        order["SendDate"]?.takeIf { !it.isJsonNull }?.let { Instant.parse(it.asString).toEpochMilli() }

    /** Moves a sent order on to the status that its time since sending gives; a busy restaurant refuses it instead of accepting. */
    @Synchronized
    private fun advance(order: JsonObject): JsonObject {
        val sent = sentAt(order) ?: return order
        val at = steps.indexOf(order["OrderStatus"].asString)
        val due = ((System.currentTimeMillis() - sent) / stepMs).toInt().coerceAtMost(steps.size - 1)
        if (at < 0 || due <= at) return order
        if (at == 0 && order.getAsJsonObject("Restaurant")["IsBusy"]?.asBoolean == true) {
            order.addProperty("OrderStatus", "rejected")
            order.add("RejectionInfo", JsonObject().apply { addProperty("Message", "The restaurant is too busy to take your order") })
            state.rewards.orderRefunded(order["Id"].asInt)
        } else {
            order.addProperty("OrderStatus", steps[due])
        }
        return order
    }

    /** The order as the app reads it, with the flags of its current status. */
    fun view(order: JsonObject): JsonObject {
        val status = advance(order)["OrderStatus"].asString
        val readyAt = (sentAt(order) ?: 0L) + 3 * stepMs
        return order.deepCopy().apply {
            addProperty("IsCancellable", status == "pending")
            addProperty("IsModifiable", status == "accepted" || status == "preparing")
            addProperty("IsLastMinute", status == "ready")
            addProperty("TotalPickupTime", 2 * stepMs)
            addProperty("RemainingPickupTime", (readyAt - System.currentTimeMillis()).coerceAtLeast(0))
        }
    }

    fun get(token: String?, customerId: Int, orderId: Int): JsonObject = view(state.cart.get(token, customerId, orderId))

    /** Only before the restaurant accepts; after that the app offers a call instead. */
    fun cancel(token: String?, customerId: Int, orderId: Int) {
        advance(state.cart.get(token, customerId, orderId))
        state.cart.cancel(token, customerId, orderId)
        state.rewards.orderRefunded(orderId)
    }

    /** The customer's sent orders, newest first, a page at a time (pages count from 1). */
    fun history(token: String?, customerId: Int, page: Int, limit: Int): Page<JsonObject> {
        if (state.customer(token).id != customerId) throw Unauthorized()
        val sent = state.cart.orders.values.filter { it["CustomerId"].asInt == customerId && sentAt(it) != null }
            .sortedByDescending { sentAt(it) }
        val rows = sent.drop((page - 1) * limit).take(limit).map { order ->
            val view = view(order)
            val r = order.getAsJsonObject("Restaurant")
            JsonObject().apply {
                listOf("Id", "SendDate", "Currency", "ShortCode", "PickupTime").forEach { add(it, view[it]) }
                add("Status", view["OrderStatus"])
                add("Name", r["Name"])
                add("Url", r.getAsJsonObject("ImageSet")["Medium"])
                add("Price", view["TotalCost"])
                add("Dishes", JsonArray().apply { order.getAsJsonArray("CartItems").forEach { add(it.asJsonObject["Name"]) } })
                addProperty("RestaurantIsFoodTruck", if (r["IsFoodTruck"].asBoolean) 1 else 0)
                add("Address", r.getAsJsonObject("Address")["Street"])
            }
        }
        return Page(rows, page, maxOf(1, (sent.size + limit - 1) / limit))
    }

    /** A new draft of the same dishes and options, priced from today's menu. */
    fun reorder(token: String?, orderId: Int): JsonObject {
        val customer = state.customer(token)
        val order = state.cart.get(token, customer.id, orderId)
        val dishes = JsonArray().apply {
            order.getAsJsonArray("CartItems").map { it.asJsonObject }.forEach { line ->
                add(JsonObject().apply {
                    add("dishId", line["DishId"])
                    add("quantity", line["Quantity"])
                    add("priceType", line["PriceType"])
                    add("specialRequest", line["specialRequest"])
                    add("options", JsonArray().apply {
                        line.getAsJsonArray("DishOptions")?.flatMap { it.asJsonObject.getAsJsonArray("Options") }
                            ?.filter { it.asJsonObject["Selected"]?.asBoolean == true }?.forEach { add(it.asJsonObject["Id"]) }
                    })
                })
            }
        }
        val body = JsonObject().apply {
            add("restaurantId", order["RestaurantId"])
            add("customers", JsonArray().apply { add(JsonObject().apply { add("dishes", dishes) }) })
        }
        return view(state.cart.create(token, customer.id, body))
    }

    /** Stores the customer's rating of a sent order; answers the rating. */
    fun rate(token: String?, customerId: Int, orderId: Int, body: JsonObject): Int {
        val order = state.cart.get(token, customerId, orderId)
        if (sentAt(order) == null) throw Refusal(409, "Only a sent order can be rated")
        val rating = body["rating"]?.asFloat ?: throw Refusal(400, "Missing rating")
        if (rating < 1 || rating > 5) throw Refusal(400, "A rating is 1 to 5 stars")
        order.getAsJsonObject("CurrentUser").apply {
            addProperty("Rating", rating)
            addProperty("RatingMessage", body["review"]?.asString.orEmpty())
        }
        return rating.toInt()
    }
}
