/*
 * Stand-in backend, ordering: draft orders whose dishes are priced from the seed's menu (the
 * regular price, or the promo price and its points for a rewards dish, plus the chosen options),
 * promo codes, delivery locations and the delivery choice, sending with the totals computed and
 * the pickup time checked against the restaurant's hours, the WeChat Pay and Alipay pay orders,
 * and the customer's cards. A pay order stays unpaid: billing can't be had here, and only a
 * test's own call to pay() settles it.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Cart(private val state: State) {
    val orders = ConcurrentHashMap<Int, JsonObject>()
    /** Pay orders by order id: the amount asked, and whether a test has paid it. */
    val payments = ConcurrentHashMap<Int, Pair<Double, Boolean>>()
    /** Each customer's cards. */
    val wallets = ConcurrentHashMap<Int, MutableList<JsonObject>>()
    private var nextId = 7000
    private var nextItemId = 1
    private var nextCardId = 1
    /** Restaurants' hours are read in this zone, as the app shows them. */
    var zone: ZoneId = ZoneId.systemDefault()

    private fun restaurant(id: Int): JsonObject =
        state.seed.getAsJsonArray("Restaurants").map { it.asJsonObject }.firstOrNull { it["Id"].asInt == id }
            ?: throw Refusal(404, "No restaurant $id")

    private fun menuDish(r: JsonObject, dishId: Int): JsonObject =
        r.getAsJsonArray("Categories").flatMap { it.asJsonObject.getAsJsonArray("Dishes") }.map { it.asJsonObject }
            .firstOrNull { it["Id"].asInt == dishId } ?: throw Refusal(404, "No dish $dishId")

    private fun me(token: String?, customerId: Int): Customer =
        state.customer(token).also { if (it.id != customerId) throw Unauthorized() }

    private fun owned(token: String?, customerId: Int, orderId: Int): JsonObject {
        val customer = me(token, customerId)
        return orders[orderId]?.takeIf { it["CustomerId"].asInt == customer.id } ?: throw Refusal(404, "No order $orderId")
    }

    private fun draft(token: String?, customerId: Int, orderId: Int): JsonObject =
        owned(token, customerId, orderId).also { if (it["OrderStatus"].asString != "draft") throw Refusal(409, "The order was already sent") }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    /**
     * One cart line from a dish request: the options must be the dish's, not sold out, and within
     * each category's limits; a rewards dish costs its promo price and points.
     */
    private fun line(r: JsonObject, req: JsonObject, itemId: Int, customer: Customer): JsonObject {
        val dish = menuDish(r, req["dishId"].asInt)
        if (dish["SoldOut"]?.asInt == 1) throw Refusal(400, "${dish["Name"].asString} is sold out")
        val quantity = req["quantity"]?.asInt ?: 1
        if (quantity < 1) throw Refusal(400, "The quantity must be at least 1")
        val chosen = req.getAsJsonArray("options")?.map { it.asInt }.orEmpty()
        val categories = dish.getAsJsonArray("DishOptions")?.deepCopy() ?: JsonArray()
        val known = categories.flatMap { it.asJsonObject.getAsJsonArray("Options") }.map { it.asJsonObject }
        chosen.forEach { id ->
            val option = known.firstOrNull { it["Id"].asInt == id } ?: throw Refusal(400, "Unknown option $id")
            if (option["SoldOut"]?.asInt == 1) throw Refusal(400, "${option["Name"].asString} is sold out")
        }
        var optionsPrice = 0.0
        categories.map { it.asJsonObject }.forEach { category ->
            val picked = category.getAsJsonArray("Options").map { it.asJsonObject }.filter { it["Id"].asInt in chosen }
            val min = if (category["Required"].asInt == 1) maxOf(1, category["MinLimit"].asInt) else category["MinLimit"].asInt
            if (picked.size < min || picked.size > category["MaxLimit"].asInt) throw Refusal(400, "Choose ${category["Name"].asString}")
            category.getAsJsonArray("Options").forEach { it.asJsonObject.addProperty("Selected", it.asJsonObject["Id"].asInt in chosen) }
            optionsPrice += picked.sumOf { it["Value"].asDouble }
        }
        val prices = dish.getAsJsonObject("Prices")
        val promo = prices.getAsJsonObject("Promo")
        val rewards = req.str("priceType") == "partial" && promo != null
        if (rewards && quantity > 1) throw Refusal(400, "One reward per order")
        if (rewards && customer.rewardPoints < promo!!["Points"].asInt) throw Refusal(400, "Not enough points")
        val base = if (rewards) promo!!["Price"].asDouble else prices.getAsJsonObject("Regular")["Price"].asDouble
        return JsonObject().apply {
            addProperty("Id", itemId)
            addProperty("DishId", dish["Id"].asInt)
            add("CategoryId", dish["CategoryId"])
            add("Name", dish["Name"])
            add("Description", dish["Description"])
            addProperty("Quantity", quantity)
            addProperty("Price", (base + optionsPrice) * quantity)
            add("Prices", prices)
            add("DishOptions", categories)
            add("Currency", dish["Currency"])
            addProperty("CustomerId", customer.id)
            addProperty("specialRequest", req.str("specialRequest"))
            addProperty("PriceType", if (rewards) "partial" else "full")
            addProperty("TotalPoints", if (rewards) promo!!["Points"].asInt else 0)
            addProperty("TotalSaved", if (rewards) prices.getAsJsonObject("Regular")["Price"].asDouble - base else 0.0)
            addProperty("HasRequiredOptions", requiredOptions(categories))
        }
    }

    private fun promo(id: Int?): JsonObject? = id?.let { pid ->
        state.seed.getAsJsonArray("PromoCodes").map { it.asJsonObject }.firstOrNull { it["Id"].asInt == pid }
    }

    /** Subtotal of the lines, less the promo code's amount (never below zero). */
    private fun total(order: JsonObject) {
        val lines = order.getAsJsonArray("CartItems")
        val subtotal = lines.sumOf { it.asJsonObject["Price"].asDouble }
        val discount = promo(order["PromoCodeId"]?.takeIf { !it.isJsonNull }?.asInt)?.get("Amount")?.asDouble ?: 0.0
        order.addProperty("TotalCost", maxOf(0.0, subtotal - discount))
        order.addProperty("TaxAmount", 0.0)
        order.getAsJsonObject("CurrentUser").apply {
            add("Dishes", lines.deepCopy())
            addProperty("Subtotal", subtotal)
        }
    }

    @Synchronized
    fun create(token: String?, customerId: Int, body: JsonObject): JsonObject {
        val customer = me(token, customerId)
        val r = restaurant(body["restaurantId"].asInt)
        val id = nextId++
        val lines = JsonArray()
        body.getAsJsonArray("customers")?.forEach { c ->
            c.asJsonObject.getAsJsonArray("dishes")?.forEach { lines.add(line(r, it.asJsonObject, nextItemId++, customer)) }
        }
        val order = JsonObject().apply {
            addProperty("Id", id)
            addProperty("CustomerId", customer.id)
            addProperty("OrderStatus", "draft")
            addProperty("ShortCode", "%04d".format(id % 10000))
            addProperty("OrderDate", iso(System.currentTimeMillis()))
            addProperty("RestaurantId", r["Id"].asInt)
            add("Restaurant", r)
            add("RestaurantName", r["Name"])
            add("RestaurantPhoneNo", r["PhoneNo"])
            add("RestaurantCountryCode", r["CountryCode"])
            add("RestaurantLatitude", r["Latitude"])
            add("RestaurantLongitude", r["Longitude"])
            add("RestaurantImageSet", r["ImageSet"])
            addProperty("RestaurantScheduledOrderSupported", if (r.getAsJsonArray("Hours").size() > 0) 1 else 0)
            add("RestaurantBusinessHours", r["Hours"])
            add("Estimation", r["Estimation"])
            addProperty("IsHost", true)
            add("CartItems", lines)
            add("Currency", r["Currency"])
            add("CurrentUser", JsonObject().apply {
                addProperty("CustomerId", customer.id)
                addProperty("Name", customer.name)
                addProperty("Rating", 0f)
            })
        }
        total(order)
        orders[id] = order
        return order
    }

    fun get(token: String?, customerId: Int, orderId: Int): JsonObject = owned(token, customerId, orderId)

    /** The customer's orders still open: drafts and sent ones not yet finished, newest first. */
    fun current(token: String?, customerId: Int): List<JsonObject> {
        val customer = me(token, customerId)
        return orders.values.filter { it["CustomerId"].asInt == customer.id && it["OrderStatus"].asString in setOf("draft", "pending") }
            .sortedByDescending { it["Id"].asInt }
    }

    /** Changes a draft's lines, then its totals. */
    @Synchronized
    private fun editLines(token: String?, customerId: Int, orderId: Int, change: (JsonArray, JsonObject) -> Unit): JsonObject {
        val order = draft(token, customerId, orderId)
        change(order.getAsJsonArray("CartItems"), order.getAsJsonObject("Restaurant"))
        total(order)
        return order
    }

    fun addDish(token: String?, customerId: Int, orderId: Int, body: JsonObject) = editLines(token, customerId, orderId) { lines, r ->
        val added = line(r, body, nextItemId++, me(token, customerId))
        if (added["PriceType"].asString == "partial" && lines.any { it.asJsonObject["DishId"] == added["DishId"] && it.asJsonObject["PriceType"].asString == "partial" })
            throw Refusal(400, "This reward is already in the order")
        lines.add(added)
    }

    /** Replaces the line that orderItemId names. */
    fun updateDish(token: String?, customerId: Int, orderId: Int, body: JsonObject) = editLines(token, customerId, orderId) { lines, r ->
        val index = lines.indexOfFirst { it.asJsonObject["Id"].asInt == body["orderItemId"]?.asInt }
        if (index < 0) throw Refusal(404, "No such dish in the order")
        lines.set(index, line(r, body, lines[index].asJsonObject["Id"].asInt, me(token, customerId)))
    }

    fun removeDish(token: String?, customerId: Int, orderId: Int, itemId: Int) = editLines(token, customerId, orderId) { lines, _ ->
        if (!lines.removeAll { it.asJsonObject["Id"].asInt == itemId }) throw Refusal(404, "No such dish in the order")
    }

    /** Only a draft is deleted; a sent order is cancelled instead. */
    fun delete(token: String?, customerId: Int, orderId: Int) {
        draft(token, customerId, orderId)
        orders.remove(orderId)
    }

    fun cancel(token: String?, customerId: Int, orderId: Int) {
        val order = owned(token, customerId, orderId)
        if (order["OrderStatus"].asString != "pending") throw Refusal(409, "This order can't be cancelled")
        order.addProperty("OrderStatus", "canceled")
    }

    /** A known code, for its restaurant and once the subtotal reaches its minimum. */
    fun applyPromo(token: String?, customerId: Int, orderId: Int, body: JsonObject): JsonObject {
        val order = draft(token, customerId, orderId)
        val code = body.str("code").orEmpty().trim()
        val promo = state.seed.getAsJsonArray("PromoCodes").map { it.asJsonObject }.firstOrNull { it["Code"].asString.equals(code, true) }
            ?: throw Refusal(404, "The promo code $code is not valid")
        if (promo["RestaurantId"]?.let { it.asInt != order["RestaurantId"].asInt } == true) throw Refusal(400, "The promo code $code is not valid here")
        if (order.getAsJsonObject("CurrentUser")["Subtotal"].asDouble < promo["MinimumSubtotal"].asDouble)
            throw Refusal(400, "The promo code needs a subtotal of ${promo["MinimumSubtotal"].asDouble}")
        order.addProperty("PromoCodeId", promo["Id"].asInt)
        total(order)
        return order
    }

    fun deliveryLocations(restaurantId: Int, q: Map<String, String>): Page<JsonElement> {
        val all = state.seed.getAsJsonObject("DeliveryLocations").getAsJsonArray(restaurantId.toString())?.toList().orEmpty()
        val query = q["query"].orEmpty().trim()
        val found = all.filter { query.isEmpty() || it.asJsonObject["Name"].asString.contains(query, true) }
        val page = q["page"]?.toIntOrNull() ?: 1
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 50
        return Page(found.drop((page - 1) * limit).take(limit), page, maxOf(1, (found.size + limit - 1) / limit))
    }

    /** One of the restaurant's delivery locations, or null for pickup. */
    fun setDelivery(token: String?, customerId: Int, orderId: Int, body: JsonObject): JsonObject {
        val order = draft(token, customerId, orderId)
        val id = body.str("deliveryTenantId")
        if (id != null && deliveryLocations(order["RestaurantId"].asInt, mapOf("limit" to "1000")).items.none { it.asJsonObject["Id"].asString == id })
            throw Refusal(404, "No delivery to $id")
        order.addProperty("DeliveryTenantId", id)
        return order
    }

    /** ASAP, or a scheduled time at least 30 minutes ahead within the restaurant's pickup hours. */
    private fun pickup(order: JsonObject, body: JsonObject) {
        if (body.str("pickupTimeType") != "SCHEDULED") {
            order.addProperty("PickupTimeType", "ASAP")
            return
        }
        val time = body.str("pickupTime")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: throw Refusal(400, "Bad pickup time")
        if (time.toEpochMilli() < System.currentTimeMillis() + 30 * 60_000L) throw Refusal(400, "The pickup time is too soon")
        val local = time.atZone(zone)
        val open = order.getAsJsonObject("Restaurant").getAsJsonArray("Hours").map { it.asJsonObject }.any {
            it["ServiceTypeId"].asInt == 1 && it["Day"].asString.equals(local.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US), true) &&
                !local.toLocalTime().isBefore(java.time.LocalTime.parse(it["StartTime"].asString)) &&
                local.toLocalTime().isBefore(java.time.LocalTime.parse(it["EndTime"].asString))
        }
        if (!open) throw Refusal(400, "The restaurant is closed at that time")
        order.addProperty("IsScheduledOrder", true)
        order.addProperty("PickupTimeType", "SCHEDULED")
        order.addProperty("PickupTime", iso(time.toEpochMilli()))
    }

    /** Sends the order with its totals: a free one at once, any other only once it is paid. */
    @Synchronized
    fun send(token: String?, customerId: Int, orderId: Int, body: JsonObject): JsonObject {
        val order = draft(token, customerId, orderId)
        if (order.getAsJsonArray("CartItems").size() == 0) throw Refusal(400, "The order is empty")
        pickup(order, body)
        order.addProperty("TotalCost", order["TotalCost"].asDouble + tip(order, body))
        if (order["TotalCost"].asDouble > 0 && payments[orderId]?.second != true) throw Refusal(402, "The order is not paid")
        body.str("specialRequest")?.let { order.addProperty("SpecialRequest", it) }
        state.rewards.orderSent(me(token, customerId), orderId, order["TotalCost"].asDouble, points(order))
        order.addProperty("OrderStatus", "pending")
        order.addProperty("SendDate", iso(System.currentTimeMillis()))
        return order
    }

    /** Keeps the tip sent with the order; a sent order's TotalCost holds it. */
    private fun tip(order: JsonObject, body: JsonObject): Double {
        val tip = body["tip"]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
        if (tip < 0) throw Refusal(400, "A tip can't be negative")
        order.addProperty("Tip", tip)
        return tip
    }

    /** The amount to pay is the draft's total and its tip. */
    private fun payOrder(token: String?, orderId: Int, body: JsonObject) {
        val customerId = body.str("customerId")?.toIntOrNull() ?: throw Refusal(400, "Missing customerId")
        val order = draft(token, customerId, orderId)
        if (order.getAsJsonArray("CartItems").size() == 0) throw Refusal(400, "The order is empty")
        pickup(order, body)
        body.str("specialRequest")?.let { order.addProperty("SpecialRequest", it) }
        payments[orderId] = order["TotalCost"].asDouble + tip(order, body) to false
    }

    /**
     * The sign is the uppercase MD5 hex of the given values joined by "&", with no field names and
     * no merchant key. WeChat Pay's v2 app sign is different: it hashes the name=value pairs of
     * all six pay fields (appid, partnerid, prepayid, package, noncestr, timestamp), sorted by
     * name, followed by the merchant's API key. A real WeChat Pay client would therefore reject
     * this sign.
     */
    private fun sign(vararg parts: String): String =
        MessageDigest.getInstance("MD5").digest(parts.joinToString("&").toByteArray()).joinToString("") { "%02X".format(it) }

    fun weChatPayOrder(token: String?, orderId: Int, body: JsonObject): Map<String, String> {
        payOrder(token, orderId, body)
        val prepayId = "wx" + UUID.randomUUID().toString().replace("-", "")
        val nonce = UUID.randomUUID().toString().take(16)
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        return mapOf("AppId" to "wx-stand-in", "PartnerId" to "stand-in", "PrepayId" to prepayId, "Package" to "Sign=WXPay",
            "NonceStr" to nonce, "Timestamp" to timestamp, "Sign" to sign(prepayId, nonce, timestamp))
    }

    fun alipayOrder(token: String?, orderId: Int, body: JsonObject): Map<String, String> {
        payOrder(token, orderId, body)
        val info = "out_trade_no=$orderId&total_amount=%.2f".format(Locale.US, payments.getValue(orderId).first)
        return mapOf("OrderInfo" to info + "&sign=" + sign(info))
    }

    /** The points that the order's rewards dishes spend. */
    private fun points(order: JsonObject) = order.getAsJsonArray("CartItems").sumOf { it.asJsonObject["TotalPoints"].asInt }

    /** A test's own call: the payment provider settles the pay order, and the order is sent. */
    fun pay(orderId: Int): JsonObject {
        val (amount, _) = payments[orderId] ?: throw Refusal(404, "No pay order for $orderId")
        payments[orderId] = amount to true
        val order = orders.getValue(orderId)
        order.addProperty("TotalCost", amount)
        state.rewards.orderSent(state.customers.getValue(order["CustomerId"].asInt), orderId, amount, points(order))
        order.addProperty("OrderStatus", "pending")
        order.addProperty("SendDate", iso(System.currentTimeMillis()))
        return order
    }

    /** A referred customer's first order earns the referral reward. */
    fun referralRewards(token: String?, customerId: Int, orderId: Int): Map<String, Any> {
        val customer = me(token, customerId)
        owned(token, customerId, orderId)
        val first = orders.values.none { it["CustomerId"].asInt == customer.id && it["OrderStatus"].asString != "draft" }
        val reward = customer.referredBy != null && first
        return mapOf("HasReward" to reward, "Message" to if (reward) "Your first order earns the referral reward" else "")
    }

    /** The customer's cards, the seed's ones to begin with, the first the default. */
    fun cards(token: String?, customerId: Int): MutableList<JsonObject> {
        me(token, customerId)
        return wallets.getOrPut(customerId) {
            state.seed.getAsJsonArray("Cards").mapIndexed { i, c ->
                c.asJsonObject.deepCopy().apply { addProperty("Id", nextCardId++); addProperty("IsDefault", i == 0) }
            }.toMutableList()
        }
    }

    fun makeDefault(token: String?, customerId: Int, cardId: Int) {
        val list = cards(token, customerId)
        if (list.none { it["Id"].asInt == cardId }) throw Refusal(404, "No card $cardId")
        list.forEach { it.addProperty("IsDefault", it["Id"].asInt == cardId) }
    }

    fun deleteCard(token: String?, customerId: Int, dataKey: String) {
        val list = cards(token, customerId)
        val card = list.firstOrNull { it["DataKey"].asString == dataKey } ?: throw Refusal(404, "No such card")
        list.remove(card)
        if (card["IsDefault"].asBoolean) list.firstOrNull()?.addProperty("IsDefault", true)
    }
}
