package app.data

import android.content.Context
import android.content.SharedPreferences
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.Customer
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.dordario.clickdishes.models.payment.CreditCard
import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.models.rewards.RewardHistory
import com.dordario.clickdishes.models.status.ReferralInfo
import com.dordario.clickdishes.models.version.AppVersion
import com.dordario.clickdishes.models.version.Version
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.RewardsResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The signed-in customer and what the app keeps for them, all in SharedPreferences so that it
 * outlives the process. One object, reached as AppSession, AppSession.Instance,
 * AppSession.instance, AppSession.getInstance() and AppSession.Instance.get().
 *
 * The customer, their token and their data are the session, and clear() drops them; the
 * preferences of the installation (tutorial seen, version checks) stay.
 */
object AppSession {
    @JvmField
    val Instance = this

    @JvmField
    val instance = this

    fun getInstance() = this

    fun get() = this

    private val gson = Gson()

    private val sessionPrefs: SharedPreferences
        get() = App.application.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val installPrefs: SharedPreferences
        get() = App.application.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    private fun <T> read(key: String, type: Type): T? =
        sessionPrefs.getString(key, null)?.let { gson.fromJson<T>(it, type) }

    private fun write(key: String, value: Any?) =
        sessionPrefs.edit().putString(key, value?.let { gson.toJson(it) }).apply()

    //region Customer

    private var customerJson: String? = null
    private var cachedCustomer: Customer? = null

    /**
     * Read again only when the stored customer changes, so changes made to the object in hand
     * (its language) last while it is current.
     */
    private val storedCustomer: Customer?
        get() {
            val json = sessionPrefs.getString("customer", null)
            if (json != customerJson) {
                cachedCustomer = json?.let { gson.fromJson(it, Customer::class.java) }
                customerJson = json
            }
            return cachedCustomer
        }

    /**
     * The signed-in customer; reading it while logged out throws.
     */
    val currentCustomer: Customer get() = storedCustomer!!

    @get:JvmName("customerProperty")
    val customer: Customer get() = currentCustomer

    @get:JvmName("userProperty")
    val user: Customer get() = currentCustomer

    val client: Customer get() = currentCustomer

    fun getCustomer(): Customer = currentCustomer

    fun getUser(): Customer = currentCustomer

    fun getCurrentUser(): Customer = currentCustomer

    fun getCurrentAuthenticatedUser(): Customer = currentCustomer

    fun setCustomer(customer: Customer) = write("customer", customer)

    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean get() = storedCustomer != null

    fun isLoggedIn(): Boolean = isLoggedIn

    val isLoggedOut: Boolean get() = !isLoggedIn

    /**
     * Someone using the app without signing in.
     */
    @get:JvmName("guest")
    val isGuest: Boolean get() = !isLoggedIn

    fun isGuest(): Boolean = isGuest

    /**
     * Ends the session: the customer, the token and everything kept for them.
     */
    fun clear() {
        sessionPrefs.edit().clear().apply()
    }

    val loginStore = LoginStore

    object LoginStore {
        fun save(response: LoginResponse) {
            sessionPrefs.edit().putString("token", response.token).apply()
        }
    }

    val session = Session

    object Session {
        val token: String? get() = sessionPrefs.getString("token", null)
    }

    //endregion

    //region Preferences

    /**
     * The same store reached as prefs, preferences and getPreferences().
     */
    object Preferences {
        var version: Version?
            get() = installPrefs.getString("skipped_version", null)?.let { Version(it) }
            set(value) = installPrefs.edit().putString("skipped_version", value?.toString()).apply()

        /**
         * Saving the server's version record also times the check.
         */
        var appVersion: AppVersion?
            get() = installPrefs.getString("app_version", null)?.let { gson.fromJson(it, AppVersion::class.java) }
            set(value) = installPrefs.edit()
                .putString("app_version", value?.let { gson.toJson(it) })
                .putLong("last_version_check", System.currentTimeMillis())
                .apply()

        val lastVersionCheck: Long get() = installPrefs.getLong("last_version_check", 0L)

        fun hasSeenTutorial(): Boolean = installPrefs.getBoolean("tutorial_seen", false)

        fun setTutorialSeen(seen: Boolean) = installPrefs.edit().putBoolean("tutorial_seen", seen).apply()

        fun setRewards(response: RewardsResponse) = write("rewards", response)

        fun setReferralInfo(info: ReferralInfo) = write("referral", info)

        fun getPoints(): Int = sessionPrefs.getInt("points", 0)

        fun setPoints(points: Int) = sessionPrefs.edit().putInt("points", points).apply()

        fun saveOrderHistory(orders: ArrayList<BaseOrder>) = write("order_history", orders)

        fun loadOrderHistory(): List<BaseOrder>? = read("order_history", object : TypeToken<ArrayList<BaseOrder>>() {}.type)
    }

    val prefs = Preferences

    @JvmField
    val preferences = Preferences

    fun getPreferences() = Preferences

    //endregion

    //region Rewards and referral

    val rewards = Rewards

    object Rewards {
        val points: Int get() = Preferences.getPoints()

        fun setPoints(points: Int) = Preferences.setPoints(points)

        val referralPoints: Int get() = Referral.referralPoints

        val rewardsResponse: RewardsResponse? get() = read("rewards", RewardsResponse::class.java)

        val rewardHistory: List<RewardHistory>? get() = read("reward_history", object : TypeToken<ArrayList<RewardHistory>>() {}.type)

        fun saveRewardHistory(history: List<RewardHistory>) = write("reward_history", history)
    }

    val rewardPoints: Int get() = Rewards.points

    val referral = Referral

    object Referral {
        private val info: ReferralInfo? get() = read("referral", ReferralInfo::class.java)

        val referralCode: String get() = info?.referralCode ?: ""

        val referralPoints: Int get() = info?.referralPoints ?: 0

        fun saveReferralInfo(info: ReferralInfo) = Preferences.setReferralInfo(info)
    }

    //endregion

    //region Payment

    /**
     * The card chosen to pay with.
     */
    var currentCard: CreditCard?
        get() = read("current_card", CreditCard::class.java)
        set(value) = write("current_card", value)

    val cardManager = CardManager

    object CardManager {
        fun setDefaultCard(card: CreditCard?) {
            currentCard = card
        }
    }

    val config = Config

    object Config {
        /**
         * 1 pays with WeChat, anything else with Alipay.
         */
        var payType: Int
            get() = sessionPrefs.getInt("pay_type", 1)
            set(value) = sessionPrefs.edit().putInt("pay_type", value).apply()
    }

    //endregion

    //region Places

    /**
     * The restaurant open in the app, as RestaurantManager holds it.
     */
    val restaurant: Restaurant get() = RestaurantManager.restaurant!!

    fun hasRestaurant(): Boolean = RestaurantManager.restaurant != null

    val locationManager get() = LocationManager

    @JvmField
    val deviceTokenProvider = DeviceTokenProvider()

    fun getRecentDeliveryLocations(): List<DeliveryLocation> =
        read("recent_locations", object : TypeToken<ArrayList<DeliveryLocation>>() {}.type) ?: listOf()

    fun saveRecentLocations(locations: List<DeliveryLocation>) = write("recent_locations", locations)

    //endregion

    //region Cuisines

    /**
     * The cuisines served near the chosen location.
     */
    fun getCuisines(): List<Cuisine>? = read("local_cuisines", object : TypeToken<ArrayList<Cuisine>>() {}.type)

    fun setCuisines(cuisines: ArrayList<Cuisine>?) = write("local_cuisines", cuisines)

    /**
     * Every cuisine.
     */
    fun getCuisinesList(): List<Cuisine>? = read("cuisines", object : TypeToken<ArrayList<Cuisine>>() {}.type)

    fun setCuisinesList(cuisines: ArrayList<Cuisine>?) = write("cuisines", cuisines)

    //endregion
}
