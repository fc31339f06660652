/*
 * Stand-in for the app's REST backend, which can't be had here: a small working server on the
 * JDK's HTTP server, answering in the envelope the app reads, from in-memory state seeded by
 * seed.json. Run it with `main` (port from the first argument or -Dstub.port, default 8080), or
 * in-process with StandInServer().start(port) / stop().
 */
package stubs.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/** Answered as an envelope with Success false, over HTTP 200. */
class Refusal(val code: Int, message: String) : Exception(message)

/** Answered as HTTP 401, when the Bearer token names no session. */
class Unauthorized : Exception()

/** A page of a longer list; its place goes into the envelope's Metadata. */
class Page<T>(val items: List<T>, val page: Int, val totalPages: Int)

/** What a handler sees of a request. */
class Call(val params: Map<String, String>, val query: Map<String, String>, private val body: String, val token: String?) {
    fun param(name: String): String = params.getValue(name)
    fun intParam(name: String): Int = param(name).toIntOrNull() ?: throw Refusal(400, "Bad $name")
    fun body(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
}

class Router {
    private class Route(val method: String, pattern: String, val handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
    }

    private val routes = mutableListOf<Route>()

    fun get(path: String, handler: (Call) -> Any?) { routes += Route("GET", path, handler) }
    fun post(path: String, handler: (Call) -> Any?) { routes += Route("POST", path, handler) }
    fun put(path: String, handler: (Call) -> Any?) { routes += Route("PUT", path, handler) }
    fun delete(path: String, handler: (Call) -> Any?) { routes += Route("DELETE", path, handler) }

    /** The first route whose method and path match, with the path's named parts; literal paths are listed first. */
    fun find(method: String, path: String): Pair<(Call) -> Any?, Map<String, String>>? {
        for (route in routes) {
            if (route.method != method) continue
            val match = route.regex.find(path) ?: continue
            return route.handler to route.names.zip(match.groupValues.drop(1)).toMap()
        }
        return null
    }
}

class StandInServer(val state: State = State(loadSeed())) {
    private var server: HttpServer? = null
    private val router = Router().also { routes(it, state) }
    private val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).serializeNulls().create()
    /** Each request's method and path, in the order they came. */
    val requests = ConcurrentLinkedQueue<String>()

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            answer(exchange)
        } catch (e: Unauthorized) {
            401 to envelope(false, 401, "Unauthorized", null, null)
        } catch (e: Refusal) {
            200 to envelope(false, e.code, e.message.orEmpty(), null, null)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to envelope(false, 500, e.toString(), null, null)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        val uri = exchange.requestURI
        requests += "${exchange.requestMethod} ${uri.rawPath}"
        val (handler, params) = router.find(exchange.requestMethod, uri.rawPath)
            ?: return 404 to envelope(false, 404, "No such endpoint: ${exchange.requestMethod} ${uri.rawPath}", null, null)
        val query = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val decoded = params.mapValues { URLDecoder.decode(it.value, "UTF-8") }
        return when (val data = handler(Call(decoded, query, body, token))) {
            is Page<*> -> 200 to envelope(true, 200, "", data.items, mapOf("Page" to data.page, "TotalPages" to data.totalPages))
            else -> 200 to envelope(true, 200, "", data ?: emptyMap<String, Any>(), null)
        }
    }

    private fun envelope(success: Boolean, code: Int, message: String, data: Any?, metadata: Any?): String =
        gson.toJson(mapOf("Success" to success, "Code" to code, "Message" to message, "Data" to data, "Metadata" to metadata))

    companion object {
        /** seed.json from the class path, or from stubs/server when run from the project root. */
        fun loadSeed(): JsonObject {
            val text = StandInServer::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: File("stubs/server/seed.json").readText()
            return JsonParser.parseString(text).asJsonObject
        }
    }
}

/**
 * Every endpoint, one line each. A handler returns the envelope's Data (a Page for a paged list),
 * or throws Refusal for an answer with Success false.
 */
fun routes(r: Router, s: State) {
    groupRoutes(r, s)
    r.get("/api/mobile/versions") { s.version(it.query["appType"] ?: "customer_android") }
    r.get("/api/restaurants/locations") { s.locations() }
    r.post("/api/v2/customers/verification") { s.sendVerification(it.body()) }
    r.post("/api/v2/customers/verification/verify") { s.verifyPhone(it.query) }
    r.post("/api/v2/customers/login") { s.login(it.body()) }
    r.post("/api/v2/customers") { s.register(it.body()) }
    r.get("/api/v2/customers/token") { s.customer(it.token); null }
    r.put("/api/v2/customers/profile") { s.updateProfile(it.token, it.body()) }
    r.post("/api/v2/customers/password/{code}") { s.resetPassword(it.param("code"), it.body()) }
    r.post("/api/v2/customers/{customerId}/referral") { s.applyReferralCode(it.token, it.intParam("customerId"), it.query["code"].orEmpty()) }
    r.post("/api/v2/customers/friends/find") { s.findUser(it.token, it.body()) }
    r.get("/api/v2/customers/{customerId}/friends") { s.friendList(it.token, it.intParam("customerId")) }
    r.get("/api/v2/customers/{customerId}/friends/requests") { s.friendRequests(it.token, it.intParam("customerId")) }
    r.post("/api/v2/customers/{customerId}/friends/send") { s.sendFriendRequest(it.token, it.intParam("customerId"), it.body()) }
    r.post("/api/v2/customers/{customerId}/friends/accept") { s.acceptFriendRequest(it.token, it.intParam("customerId"), it.body()) }
    r.post("/api/v2/customers/{customerId}/friends/reject") { s.rejectFriendRequest(it.token, it.intParam("customerId"), it.body()) }
    r.post("/api/v2/customers/{customerId}/friends/unfriend") { s.unfriend(it.token, it.intParam("customerId"), it.body()) }
    r.post("/api/v2/customers/{customerId}/friends/tag") { s.tagFriend(it.token, it.intParam("customerId"), it.body()) }
    val d = Discovery(s.seed)
    r.get("/api/v2/restaurants") { d.search(it.query) }
    r.get("/api/v2/restaurants/banners") { d.banners() }
    r.get("/api/v2/restaurants/recommendations") { d.recommendations(it.query) }
    r.get("/api/v2/restaurants/{restaurantId}") { d.details(it.intParam("restaurantId"), it.query) }
    r.get("/api/v2/restaurants/{restaurantId}/dishes/{dishId}") { d.dish(it.intParam("restaurantId"), it.intParam("dishId")) }
    r.get("/api/v2/cuisines/local") { d.localCuisines(it.query) }
    r.get("/api/v2/cuisines") { d.cuisines() }
    val o = "/api/v2/customers/{customerId}/orders"
    r.get(o) { s.orders.history(it.token, it.intParam("customerId"), it.query["page"]?.toIntOrNull() ?: 1, it.query["limit"]?.toIntOrNull() ?: 10) }
    r.post("$o/{orderId}/reorder") { s.orders.reorder(it.token, it.intParam("orderId")) }
    r.post("$o/{orderId}/dishes") { s.cart.addDish(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.put("$o/{orderId}/dishes") { s.cart.updateDish(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.delete("$o/{orderId}/dishes/{dishId}") { s.cart.removeDish(it.token, it.intParam("customerId"), it.intParam("orderId"), it.intParam("dishId")) }
    r.post("$o/{orderId}/promo") { s.cart.applyPromo(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.put("$o/{orderId}/delivery") { s.cart.setDelivery(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.get("$o/{orderId}/referral-rewards") { s.cart.referralRewards(it.token, it.intParam("customerId"), it.intParam("orderId")) }
    r.post("$o/{orderId}/send") { s.cart.send(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.post("/api/v2/customers/{customerId}/restaurants/{restaurantId}/orders/{orderId}/rating") { s.orders.rate(it.token, it.intParam("customerId"), it.intParam("orderId"), it.body()) }
    r.post("/api/v2/orders/{orderId}/payments/wechat") { s.cart.weChatPayOrder(it.token, it.intParam("orderId"), it.body()) }
    r.post("/api/v2/orders/{orderId}/payments/alipay") { s.cart.alipayOrder(it.token, it.intParam("orderId"), it.body()) }
    r.get("/api/v2/restaurants/{restaurantId}/delivery-locations") { s.cart.deliveryLocations(it.intParam("restaurantId"), it.query) }
    r.get("/api/v2/customers/{customerId}/cards") { s.cart.cards(it.token, it.intParam("customerId")) }
    r.put("/api/v2/customers/{customerId}/cards/{cardId}/default") { s.cart.makeDefault(it.token, it.intParam("customerId"), it.intParam("cardId")) }
    r.delete("/api/v2/customers/{customerId}/cards/{dataKey}") { s.cart.deleteCard(it.token, it.intParam("customerId"), it.param("dataKey")) }
    r.get("/api/v2/customers/{customerId}/rewards") { s.rewards.get(it.token, it.intParam("customerId"), it.query) }
    r.get("/api/v2/customers/{customerId}/referral") { s.rewards.referralInfo(it.token, it.intParam("customerId")) }
    r.post("/api/v2/customers/{customerId}/devices") { s.rewards.registerDevice(it.token, it.intParam("customerId"), it.body()) }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 8080
    val server = StandInServer()
    println("Stand-in backend on http://127.0.0.1:${server.start(port)}")
}
