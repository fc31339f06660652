/*
 * The stand-in backend's group orders, over the ordering store (State.cart): a host's draft order
 * made joinable by a link, invitations to friends, a guest's order inside the host's group order,
 * the host's pickup-time change as an invitation update, and a guest going solo. Waits for the
 * ordering store; its routes go first in routes(): groupRoutes(r, s).
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** status: pending, accepted, rejected, changed (the host moved the pickup time), cancelled or expired. */
class Invite(val id: Int, val hostOrderId: Int, val hostId: Int, val guestId: Int, var status: String = "pending") {
    var guestOrderId = 0
    var pickupTime: String? = null
    var type = "ASAP"
}

class Groups {
    val invites = ConcurrentHashMap<Int, Invite>()
    val joinTokens = ConcurrentHashMap<String, Int>()
    val ids = AtomicInteger(1)
}

/** Join links carry their token as a query parameter, which the app's link handler reads. */
const val JOIN_LINK = "https://links.example/join?joinToken="

fun groupRoutes(r: Router, s: State) {
    val o = "/api/v2/customers/{customerId}/orders"
    r.post(o) { s.createInGroup(it.token, it.intParam("customerId"), it.body()) }
    r.get("$o/current") { s.cart.current(it.token, it.intParam("customerId")) }
    r.get("$o/{orderId}") { s.orders.view(s.groupOrder(it.token, it.intParam("customerId"), it.intParam("orderId"))) }
    r.post("/api/v2/orders/{orderId}/joinable") { s.makeJoinable(it.token, it.intParam("orderId")) }
    r.get("/api/v2/orders/join/{joinToken}") { s.joinableOrder(it.token, it.param("joinToken")) }
    r.get("$o/{orderId}/invites") { s.sentInvites(it.token, it.intParam("customerId"), it.intParam("orderId")) }
    r.post("$o/{orderId}/invites") { s.invite(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.post("$o/{orderId}/invites/cancel") { s.cancelInvites(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.get("/api/v2/customers/{customerId}/invitations") { s.invitations(it.token, it.intParam("customerId")) }
    r.post("/api/v2/customers/{customerId}/invitations/{invitationId}") { s.respond(it.token, it.intParam("customerId"), it.intParam("invitationId"), it.body()) }
    r.post("$o/{orderId}/solo") { s.goSolo(it.token, it.intParam("customerId"), it.intParam("orderId")) }
    r.post("$o/{orderId}/cancel") { s.orders.cancel(it.token, it.intParam("customerId"), it.intParam("orderId")); s.hostGone(it.intParam("orderId")) }
    r.delete("$o/{orderId}") { s.cart.delete(it.token, it.intParam("customerId"), it.intParam("orderId")); s.hostGone(it.intParam("orderId")) }
}

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

private fun State.order(id: Int): JsonObject? = cart.orders[id]

/** A host order others may still join: a draft not made by a guest. */
private fun JsonObject.joinable() = str("OrderStatus") == "draft" && get("HostOrderId").let { it == null || it.isJsonNull }

private fun State.hostOrder(token: String?, customerId: Int, orderId: Int): JsonObject {
    val me = caller(token, customerId)
    return order(orderId)?.takeIf { it["CustomerId"].asInt == me.id && it.joinable() } ?: throw Refusal(404, "No open order $orderId")
}

private fun State.link(order: JsonObject): JsonObject {
    if (order.str("JoinDeepLink") == null) {
        val token = UUID.randomUUID().toString().replace("-", "")
        groups.joinTokens[token] = order["Id"].asInt
        order.addProperty("JoinDeepLink", JOIN_LINK + token)
    }
    return order
}

/** Makes the guest order guestId's part of the host's group order. */
private fun State.joinGroup(guestOrder: JsonObject, host: JsonObject) {
    val hostCustomer = customers.getValue(host["CustomerId"].asInt)
    guestOrder.addProperty("IsHost", false)
    guestOrder.addProperty("IsGuest", true)
    guestOrder.addProperty("HostOrderId", host["Id"].asInt)
    guestOrder.addProperty("HostName", hostCustomer.name)
    guestOrder.add("HostCustomer", JsonObject().apply { addProperty("CustomerId", hostCustomer.id); addProperty("Name", hostCustomer.name); addProperty("Rating", 0f) })
    host.get("PickupTime")?.let { guestOrder.add("PickupTime", it) }
    host.get("PickupTimeType")?.let { guestOrder.add("PickupTimeType", it) }
    val guest = customers.getValue(guestOrder["CustomerId"].asInt)
    val members = host.getAsJsonArray("GroupOrders") ?: JsonArray().also { host.add("GroupOrders", it) }
    members.add(JsonObject().apply {
        add("Id", guestOrder["Id"]); add("ShortCode", guestOrder["ShortCode"]); add("Status", guestOrder["OrderStatus"])
        addProperty("FirstName", guest.name.substringBefore(' '))
    })
}

/** A new order, joined to the host's group when it carries a join token, or with its own link when asked. */
@Synchronized
fun State.createInGroup(token: String?, customerId: Int, body: JsonObject): JsonObject {
    val host = body.str("joinToken")?.let { t ->
        groups.joinTokens[t]?.let { order(it) }?.takeIf { it.joinable() } ?: throw Refusal(404, "This order can no longer be joined")
    }
    if (host != null && host["CustomerId"].asInt == customerId) throw Refusal(409, "You are already part of this order")
    val order = cart.create(token, customerId, body)
    if (host != null) joinGroup(order, host) else if (body["generateJoinLink"]?.asBoolean == true) link(order)
    return order
}

fun State.makeJoinable(token: String?, orderId: Int): JsonObject = link(hostOrder(token, customer(token).id, orderId))

/** What a join link shows before joining: the host and the restaurant. */
fun State.joinableOrder(token: String?, joinToken: String): JsonObject {
    customer(token)
    val host = groups.joinTokens[joinToken]?.let { order(it) }?.takeIf { it.joinable() } ?: throw Refusal(404, "This order can no longer be joined")
    val hostCustomer = customers.getValue(host["CustomerId"].asInt)
    return host.deepCopy().apply {
        addProperty("HostName", hostCustomer.name)
        add("HostCustomer", JsonObject().apply { addProperty("CustomerId", hostCustomer.id); addProperty("Name", hostCustomer.name); addProperty("Rating", 0f) })
    }
}

/** Friends only; one open invitation per guest and order. */
@Synchronized
fun State.invite(token: String?, customerId: Int, orderId: Int, body: JsonObject): List<Any> {
    val host = hostOrder(token, customerId, orderId)
    val contacts = body.getAsJsonArray("contacts")?.map { it.asInt }.orEmpty()
    if (contacts.isEmpty()) throw Refusal(400, "No friends chosen")
    contacts.forEach { if (!areFriends(customerId, it)) throw Refusal(403, "Customer $it is not your friend") }
    contacts.filter { c -> groups.invites.values.none { it.hostOrderId == orderId && it.guestId == c && it.status in setOf("pending", "accepted", "changed") } }
        .forEach { c ->
            val invite = Invite(groups.ids.getAndIncrement(), orderId, customerId, c)
            invite.pickupTime = host.str("PickupTime")
            invite.type = host.str("PickupTimeType") ?: "ASAP"
            groups.invites[invite.id] = invite
        }
    return emptyList()
}

fun State.sentInvites(token: String?, customerId: Int, orderId: Int): List<Map<String, Any>> {
    caller(token, customerId)
    order(orderId)?.takeIf { it["CustomerId"].asInt == customerId } ?: throw Refusal(404, "No order $orderId")
    return groups.invites.values.filter { it.hostOrderId == orderId && it.status !in setOf("cancelled", "expired") }.sortedBy { it.id }
        .map { mapOf("UserId" to it.guestId, "Status" to it.status) }
}

fun State.cancelInvites(token: String?, customerId: Int, orderId: Int, body: JsonObject) {
    hostOrder(token, customerId, orderId)
    val contacts = body.getAsJsonArray("contacts")?.map { it.asInt }.orEmpty()
    val open = groups.invites.values.filter { it.hostOrderId == orderId && it.guestId in contacts && it.status == "pending" }
    if (open.isEmpty()) throw Refusal(404, "No pending invitation")
    open.forEach { it.status = "cancelled" }
}

/** An invitation lapses once its host order can no longer be joined. */
private fun State.expire(invite: Invite) {
    if (invite.status == "pending" && order(invite.hostOrderId)?.joinable() != true) invite.status = "expired"
}

/** An accepted guest is asked again once the host has scheduled another pickup time. */
private fun State.rescheduled(invite: Invite) {
    val host = order(invite.hostOrderId) ?: return
    val time = host.str("PickupTime")
    if (invite.status == "accepted" && host.str("PickupTimeType") == "SCHEDULED" && time != invite.pickupTime) {
        invite.status = "changed"
        invite.pickupTime = time
        invite.type = "SCHEDULED"
    }
}

/** The caller's invitations waiting for an answer: new ones, and pickup-time changes. */
@Synchronized
fun State.invitations(token: String?, customerId: Int): List<Map<String, Any?>> {
    caller(token, customerId)
    return groups.invites.values.filter { it.guestId == customerId }.onEach { expire(it); rescheduled(it) }
        .filter { it.status == "pending" || it.status == "changed" }.sortedBy { it.id }.map {
            val host = order(it.hostOrderId)
            mapOf("Id" to it.id, "InviteStatus" to it.status, "GuestOrderId" to it.guestOrderId, "HostId" to it.hostId,
                "OrderId" to it.hostOrderId, "PickupTime" to it.pickupTime, "Type" to it.type,
                "Name" to customers[it.hostId]?.name.orEmpty(), "Restaurant" to host?.str("RestaurantName").orEmpty())
        }
}

/**
 * Accepting a new invitation gives the guest an order inside the host's group order; accepting a
 * change takes the new pickup time. A cancelled invitation answers 404, a lapsed or answered one 409.
 */
@Synchronized
fun State.respond(token: String?, customerId: Int, invitationId: Int, body: JsonObject): JsonElement {
    caller(token, customerId)
    val invite = groups.invites[invitationId]?.takeIf { it.guestId == customerId } ?: throw Refusal(404, "No such invitation")
    expire(invite)
    when (invite.status) {
        "cancelled" -> throw Refusal(404, "The invitation was cancelled")
        "expired" -> throw Refusal(409, "The invitation has expired")
        "accepted", "rejected" -> throw Refusal(409, "The invitation was already answered")
    }
    val accepted = when (body.str("status")) {
        "accepted" -> true
        "rejected" -> false
        else -> throw Refusal(400, "Answer accepted or rejected")
    }
    val changed = invite.status == "changed"
    invite.status = if (accepted) "accepted" else "rejected"
    if (!accepted) return JsonNull.INSTANCE
    if (changed) {
        return order(invite.guestOrderId)!!.apply { addProperty("PickupTime", invite.pickupTime); addProperty("PickupTimeType", invite.type) }
    }
    val host = order(invite.hostOrderId)!!
    val guestOrder = cart.create(token, customerId, JsonObject().apply { add("restaurantId", host["RestaurantId"]) })
    joinGroup(guestOrder, host)
    invite.guestOrderId = guestOrder["Id"].asInt
    return guestOrder
}

/** The host's order is gone: its guests' orders, invited or joined by the link, say so, and its open invitations lapse. */
fun State.hostGone(hostOrderId: Int) {
    groups.invites.values.filter { it.hostOrderId == hostOrderId && it.status == "pending" }.forEach { it.status = "expired" }
    cart.orders.values.filter { it.str("HostOrderId")?.toInt() == hostOrderId }.forEach { it.addProperty("IsHostUnavailable", true) }
}

/** The caller's own order, or a guest's part of the caller's group order; a group order gives each member's current status. */
fun State.groupOrder(token: String?, customerId: Int, orderId: Int): JsonObject {
    caller(token, customerId)
    val order = order(orderId) ?: throw Refusal(404, "No order $orderId")
    val hostId = order.get("HostOrderId")?.takeIf { !it.isJsonNull }?.asInt
    if (order["CustomerId"].asInt == customerId || (hostId != null && order(hostId)?.get("CustomerId")?.asInt == customerId)) {
        order.getAsJsonArray("GroupOrders")?.map { it.asJsonObject }?.forEach { m -> order(m["Id"].asInt)?.let { m.add("Status", orders.view(it)["OrderStatus"]) } }
        return order
    }
    throw Refusal(404, "No order $orderId")
}

/** A guest's order leaves the group and stands alone. */
@Synchronized
fun State.goSolo(token: String?, customerId: Int, orderId: Int): JsonObject {
    val me = caller(token, customerId)
    val order = order(orderId)?.takeIf { it["CustomerId"].asInt == me.id } ?: throw Refusal(404, "No order $orderId")
    val hostId = order.get("HostOrderId")?.takeIf { !it.isJsonNull }?.asInt ?: throw Refusal(409, "The order is already solo")
    order(hostId)?.getAsJsonArray("GroupOrders")?.removeAll { it.asJsonObject["Id"].asInt == orderId }
    groups.invites.values.filter { it.guestOrderId == orderId }.forEach { it.status = "rejected" }
    listOf("HostOrderId", "HostName", "HostCustomer").forEach { order.remove(it) }
    order.addProperty("IsHost", true)
    order.addProperty("IsGuest", false)
    order.addProperty("IsHostUnavailable", false)
    return order
}
