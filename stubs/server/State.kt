/*
 * In-memory state of the stand-in backend, seeded from seed.json: customers, their sessions and
 * the verification codes sent by the SMS stand-in (printed on the console).
 */
package stubs.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/** A time as the answers write it: UTC, to the millisecond. */
fun iso(millis: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

class Customer(
    val id: Int,
    var name: String,
    val countryCode: String,
    val phoneNumber: String,
    var imageUrl: String? = null,
    var email: String? = null,
    var language: String? = null,
    var rewardPoints: Int = 0
) {
    val fullPhoneNumber: String = "+${countryCode.removePrefix("+")}$phoneNumber"
    /** The code that others enter to say this customer referred them. */
    val referralCode: String = "CD%04d".format(id)
    @Transient var referredBy: Int? = null
    /** The WeChat sign-in code that the customer registered with. */
    @Transient var weixinCode: String? = null
}

class LoginResponse(val token: String, val email: String?, val customer: Customer)

class State(val seed: JsonObject) {
    /** Reads seed parts in the same PascalCase the answers use. */
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()

    /** The backend's parts over this state: drafts and cards, sent orders, points, friends and group orders. */
    val cart by lazy { Cart(this) }
    val orders by lazy { Orders(this) }
    val rewards by lazy { Rewards(this) }
    val friends = Friends()
    val groups = Groups()

    val customers = ConcurrentHashMap<Int, Customer>()
    private val sessions = ConcurrentHashMap<String, Int>()
    /** The last code sent to each phone, keyed "+" country code and number. */
    val sentCodes = ConcurrentHashMap<String, String>()
    private val phoneTokens = ConcurrentHashMap<String, String>()
    private var nextCustomerId = 1000

    /** Reset codes sent by e-mail (seeded, as the app has no step that asks for one), each used once. */
    private val resetCodes = ConcurrentHashMap<String, String>().apply {
        seed.getAsJsonObject("PasswordResetCodes")?.entrySet()?.forEach { put(it.key, it.value.asString) }
    }
    /** New passwords by phone; the app signs in by phone code, so nothing else reads them. */
    val passwords = ConcurrentHashMap<String, String>()

    private fun phoneKey(countryCode: String, phoneNumber: String) = "+${countryCode.removePrefix("+")}$phoneNumber"

    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { !it.isJsonNull }?.asString ?: throw Refusal(400, "Missing $name")

    fun version(appType: String): JsonElement =
        seed.getAsJsonObject("Versions").get(appType) ?: throw Refusal(404, "Unknown app type $appType")

    fun locations(): JsonElement = JsonObject().apply { add("Locations", seed.get("Locations")) }

    /** The SMS stand-in: a new six-digit code for the phone, printed on the console. */
    fun sendVerification(body: JsonObject): Map<String, Boolean> {
        val key = phoneKey(body.string("countryCode"), body.string("phoneNumber"))
        val code = "%06d".format(Random.nextInt(1_000_000))
        sentCodes[key] = code
        println("[SMS to $key] Your verification code is $code")
        return mapOf("IsWhiteListed" to seed.getAsJsonArray("WhiteListedPhones").any { it.asString == key })
    }

    /** A right code is used up; a wrong or unsent one is refused. */
    private fun checkCode(countryCode: String, phoneNumber: String, code: String): String {
        val key = phoneKey(countryCode, phoneNumber)
        if (sentCodes[key] == null || sentCodes[key] != code) throw Refusal(400, "The verification code is not correct")
        sentCodes.remove(key)
        return key
    }

    /** Vouches for a verified phone with a token that register takes. */
    fun verifyPhone(query: Map<String, String>): Map<String, String> {
        val key = checkCode(query["countryCode"].orEmpty(), query["phoneNumber"].orEmpty(), query["verificationCode"].orEmpty())
        val token = UUID.randomUUID().toString()
        phoneTokens[token] = key
        return mapOf("Token" to token)
    }

    /** Logs in the phone's customer, signing the phone up first when it is new. */
    fun login(body: JsonObject): LoginResponse {
        val countryCode = body.string("countryCode")
        val phoneNumber = body.string("phoneNumber")
        checkCode(countryCode, phoneNumber, body.string("verificationCode"))
        return startSession(findOrCreate(countryCode, phoneNumber))
    }

    fun register(body: JsonObject): LoginResponse {
        val countryCode = body.string("countryCode")
        val phoneNumber = body.string("phoneNumber")
        val vouched = phoneTokens.remove(body.string("token"))
        if (vouched != phoneKey(countryCode, phoneNumber)) throw Refusal(401, "The phone number is not verified")
        val customer = findOrCreate(countryCode, phoneNumber)
        body.get("weixinCode")?.takeIf { !it.isJsonNull }?.let { customer.weixinCode = it.asString }
        return startSession(customer)
    }

    @Synchronized
    private fun findOrCreate(countryCode: String, phoneNumber: String): Customer =
        customers.values.firstOrNull { it.fullPhoneNumber == phoneKey(countryCode, phoneNumber) }
            ?: Customer(nextCustomerId++, "", countryCode, phoneNumber).also { customers[it.id] = it }

    private fun startSession(customer: Customer): LoginResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = customer.id
        return LoginResponse(token, customer.email, customer)
    }

    /** The customer the Bearer token names; throws Unauthorized otherwise. */
    fun customer(token: String?): Customer = sessions[token]?.let { customers[it] } ?: throw Unauthorized()

    /** Ends every session of the customer, as a log-out elsewhere does. */
    fun endSessions(customerId: Int) {
        sessions.values.removeAll { it == customerId }
    }

    fun updateProfile(token: String?, body: JsonObject): LoginResponse {
        val customer = customer(token)
        body.get("name")?.takeIf { !it.isJsonNull }?.let { customer.name = it.asString }
        body.get("imageUrl")?.takeIf { !it.isJsonNull }?.let { customer.imageUrl = "data:image/jpeg;base64," + it.asString }
        body.get("language")?.takeIf { !it.isJsonNull }?.let { customer.language = it.asString }
        return LoginResponse(token!!, customer.email, customer)
    }

    /** Once per customer, with another customer's code. */
    @Synchronized
    fun applyReferralCode(token: String?, customerId: Int, code: String) {
        val customer = customer(token)
        if (customer.id != customerId) throw Unauthorized()
        val referrer = customers.values.firstOrNull { it.referralCode.equals(code.trim(), ignoreCase = true) }
            ?: throw Refusal(404, "Unknown referral code")
        if (referrer.id == customer.id) throw Refusal(400, "That is your own referral code")
        if (customer.referredBy != null) throw Refusal(409, "A referral code was already applied")
        customer.referredBy = referrer.id
    }

    fun resetPassword(code: String, body: JsonObject) {
        val phone = resetCodes.remove(code) ?: throw Refusal(404, "Unknown or used reset code")
        passwords[phone] = body.string("password")
    }
}
