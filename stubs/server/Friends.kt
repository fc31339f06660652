/*
 * The stand-in backend's friends: requests between customers, friendships (one record per side,
 * holding that side's tags), and finding a customer by e-mail or phone.
 */
package stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class FriendRequest(val id: Int, val from: Int, val to: Int, var status: String = "pending")

/** The owner's side of a friendship with friendId. */
class Friendship(val id: Int, val owner: Int, val friendId: Int, val since: String, var tags: String = "")

class Friends {
    val requests = ConcurrentHashMap<Int, FriendRequest>()
    val friendships = ConcurrentHashMap<Int, Friendship>()
    val ids = AtomicInteger(1)
}

private fun JsonObject.int(name: String): Int =
    get(name)?.takeIf { !it.isJsonNull }?.asInt ?: throw Refusal(400, "Missing $name")

/** The token's customer, who must be the one the path names. */
fun State.caller(token: String?, customerId: Int): Customer =
    customer(token).also { if (it.id != customerId) throw Unauthorized() }

private fun State.friendJson(f: Friendship): Map<String, Any?> {
    val other = customers.getValue(f.friendId)
    val picture = other.imageUrl
    return mapOf("FriendId" to other.id, "CustomerId" to f.owner, "CustomerFriendId" to f.id,
        "FirstName" to other.name.substringBefore(' '), "LastName" to other.name.substringAfter(' ', "").ifBlank { null },
        "DisplayName" to other.name.ifBlank { other.fullPhoneNumber }, "Tags" to f.tags, "EffectiveSince" to f.since,
        "DisplayPicture" to picture, "DisplayPictureSet" to picture?.let { mapOf("OptimizedSizeUrl" to it) })
}

private fun State.friendship(owner: Int, friendId: Int): Friendship? =
    friends.friendships.values.firstOrNull { it.owner == owner && it.friendId == friendId }

fun State.friendList(token: String?, customerId: Int): Map<String, Any> {
    val me = caller(token, customerId)
    return mapOf("Friends" to friends.friendships.values.filter { it.owner == me.id }.sortedBy { it.id }.map { friendJson(it) })
}

fun State.friendRequests(token: String?, customerId: Int): List<Map<String, Any?>> {
    val me = caller(token, customerId)
    return friends.requests.values.filter { it.to == me.id && it.status == "pending" }.sortedBy { it.id }.map {
        val from = customers.getValue(it.from)
        mapOf("RequestId" to it.id, "FriendId" to from.id, "Name" to from.name.ifBlank { from.fullPhoneNumber }, "DisplayPicture" to from.imageUrl)
    }
}

/** How other stands to me: friend, request_sent, request_received_pending/_rejected or not_friend. */
private fun State.status(me: Int, other: Int): String {
    if (friendship(me, other) != null) return "friend"
    val mine = friends.requests.values.filter { it.from == me && it.to == other && it.status == "pending" }
    if (mine.isNotEmpty()) return "request_sent"
    val theirs = friends.requests.values.filter { it.from == other && it.to == me }.maxByOrNull { it.id }
    return when (theirs?.status) {
        "pending" -> "request_received_pending"
        "rejected" -> "request_received_rejected"
        else -> "not_friend"
    }
}

/** An e-mail matches whatever its case; a phone matches by its digits, with or without the country code. */
fun State.findUser(token: String?, body: JsonObject): Map<String, Any> {
    val me = customer(token)
    val query = body.get("query")?.asString?.trim().orEmpty()
    val digits = query.filter { it.isDigit() }
    val found = customers.values.firstOrNull {
        (it.email != null && it.email.equals(query, ignoreCase = true)) ||
            (digits.isNotEmpty() && (it.fullPhoneNumber.removePrefix("+") == digits || it.phoneNumber == digits))
    } ?: throw Refusal(404, "No customer with that e-mail or phone")
    return mapOf("FriendId" to found.id, "Status" to status(me.id, found.id), "DisplayName" to found.name.ifBlank { found.fullPhoneNumber })
}

@Synchronized
fun State.sendFriendRequest(token: String?, customerId: Int, body: JsonObject) {
    val me = caller(token, customerId)
    val to = customers[body.int("friendId")] ?: throw Refusal(404, "No such customer")
    if (to.id == me.id) throw Refusal(400, "You can't befriend yourself")
    when (status(me.id, to.id)) {
        "friend" -> throw Refusal(409, "Already friends")
        "request_sent" -> throw Refusal(409, "Request already sent")
    }
    val id = friends.ids.getAndIncrement()
    friends.requests[id] = FriendRequest(id, me.id, to.id)
}

@Synchronized
fun State.acceptFriendRequest(token: String?, customerId: Int, body: JsonObject): Map<String, Any?> {
    val me = caller(token, customerId)
    val request = friends.requests[body.int("requestId")]?.takeIf { it.to == me.id && it.status == "pending" }
        ?: throw Refusal(404, "No such friend request")
    request.status = "accepted"
    val since = iso()
    val mine = Friendship(friends.ids.getAndIncrement(), me.id, request.from, since)
    friends.friendships[mine.id] = mine
    Friendship(friends.ids.getAndIncrement(), request.from, me.id, since).let { friends.friendships[it.id] = it }
    return friendJson(mine)
}

fun State.rejectFriendRequest(token: String?, customerId: Int, body: JsonObject) {
    val me = caller(token, customerId)
    val request = friends.requests[body.int("requestId")]?.takeIf { it.to == me.id && it.status == "pending" }
        ?: throw Refusal(404, "No such friend request")
    request.status = "rejected"
}

fun State.unfriend(token: String?, customerId: Int, body: JsonObject) {
    val me = caller(token, customerId)
    val friendId = body.int("friendId")
    if (!friends.friendships.values.removeAll { (it.owner == me.id && it.friendId == friendId) || (it.owner == friendId && it.friendId == me.id) })
        throw Refusal(404, "Not friends")
}

/** The whole tag list of the caller's side of one friendship. */
fun State.tagFriend(token: String?, customerId: Int, body: JsonObject) {
    val me = caller(token, customerId)
    val friendship = friends.friendships[body.int("customerFriendId")]?.takeIf { it.owner == me.id }
        ?: throw Refusal(404, "No such friend")
    friendship.tags = body.get("tags")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}

fun State.areFriends(a: Int, b: Int): Boolean = friendship(a, b) != null
