/*
 * Stand-in backend, rewards: each customer's points and their history. A sent order earns points
 * for each yuan paid and spends the points of its rewards dishes, and gives both back when it is
 * refused or cancelled; a referred customer's first sent order earns the referral points for them
 * and for the one who referred them. Also the devices whose push tokens are registered for a
 * customer.
 */
package stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class Rewards(private val state: State) {
    private val config = state.seed.getAsJsonObject("Rewards")
    private val pointsPerYuan = config["PointsPerYuan"].asInt
    private val referralPoints = config["ReferralPoints"].asInt

    /** One line of a customer's history; points is the signed change as shown, e.g. "+28". */
    class Entry(val description: String, val date: String, val points: String, val isReward: Boolean)

    /** Each customer's entries, newest first. */
    private val history = ConcurrentHashMap<Int, MutableList<Entry>>()
    /** What each sent order did to its customer's points: the customer, the points spent and the points earned. */
    private val sentOrders = ConcurrentHashMap<Int, Triple<Customer, Int, Int>>()
    private val customersWhoOrdered = ConcurrentHashMap.newKeySet<Int>()
    /** Push tokens by customer, then by device id. */
    val devices = ConcurrentHashMap<Int, MutableMap<String, String>>()

    private fun me(token: String?, customerId: Int): Customer =
        state.customer(token).also { if (it.id != customerId) throw Unauthorized() }

    private fun add(customer: Customer, points: Int, description: String, isReward: Boolean) {
        customer.rewardPoints += points
        val date = iso()
        history.getOrPut(customer.id) { mutableListOf() }.add(0, Entry(description, date, (if (points > 0) "+" else "") + points, isReward))
    }

    /**
     * What sending an order does to points, once per order: the rewards dishes' points are spent
     * (refused when the balance is short), then the amount paid earns its points.
     */
    @Synchronized
    fun orderSent(customer: Customer, orderId: Int, paid: Double, pointsSpent: Int) {
        if (sentOrders.containsKey(orderId)) return
        if (pointsSpent > customer.rewardPoints) throw Refusal(400, "Not enough points")
        val earned = (paid * pointsPerYuan).toInt()
        sentOrders[orderId] = Triple(customer, pointsSpent, earned)
        if (pointsSpent > 0) add(customer, -pointsSpent, "Reward redeemed, order #$orderId", true)
        if (earned > 0) add(customer, earned, "Order #$orderId", false)
        if (customersWhoOrdered.add(customer.id)) {
            state.customers[customer.referredBy ?: return]?.let { referrer ->
                add(customer, referralPoints, "Referral bonus", false)
                add(referrer, referralPoints, "A friend you referred ordered", false)
            }
        }
    }

    /** A refused or cancelled order, once: the points its rewards dishes spent come back, the points it earned go. */
    @Synchronized
    fun orderRefunded(orderId: Int) {
        val (customer, spent, earned) = sentOrders[orderId] ?: return
        sentOrders[orderId] = Triple(customer, 0, 0)
        if (spent > 0) add(customer, spent, "Reward returned, order #$orderId", true)
        if (earned > 0) add(customer, -earned, "Order #$orderId refunded", false)
    }

    /** The balance, with the history and the ways to earn when asked for. */
    fun get(token: String?, customerId: Int, query: Map<String, String>): Map<String, Any?> {
        val customer = me(token, customerId)
        return mapOf(
            "Points" to customer.rewardPoints,
            "History" to history[customer.id]?.toList().orEmpty().takeIf { query["history"] == "true" },
            "Earn" to config["Earn"].takeIf { query["earn"] == "true" }
        )
    }

    fun referralInfo(token: String?, customerId: Int): Map<String, Any> =
        mapOf("ReferralCode" to me(token, customerId).referralCode, "ReferralPoints" to referralPoints)

    /** A device holds one token, for the customer who registered it last. */
    @Synchronized
    fun registerDevice(token: String?, customerId: Int, body: JsonObject) {
        val customer = me(token, customerId)
        val deviceId = body["deviceId"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        val pushToken = body["token"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        if (deviceId.isBlank() || pushToken.isBlank()) throw Refusal(400, "Missing device id or token")
        devices.values.forEach { it.remove(deviceId) }
        devices.getOrPut(customer.id) { ConcurrentHashMap() }[deviceId] = pushToken
    }
}
