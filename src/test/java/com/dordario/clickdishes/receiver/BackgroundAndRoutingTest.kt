package com.dordario.clickdishes.receiver

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.data.AppSession
import app.data.OrderManager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.ui.Screens.state
import com.dordario.clickdishes.ui.Screens.waitUntil
import com.dordario.clickdishes.ui.friends.EditFriendsActivity
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.ShareReferSuccessActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.orders.SelectCardActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.SplashActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.Shadows.shadowOf

/** Records the task stacks that TaskStackBuilder starts, which Robolectric's own shadow lets pass unseen. */
@Implements(Instrumentation::class)
class TaskStarts : ShadowInstrumentation() {
    @Implementation
    fun execStartActivitiesAsUser(who: Context?, thread: IBinder?, token: IBinder?, target: Activity?, intents: Array<Intent>?, options: Bundle?, userId: Int): Int {
        execStartActivities(who, thread, token, target, intents, options)
        return 0
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundAndRoutingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        StandIn.port
        AppSession.prefs.setTutorialSeen(true)
    }

    /** The screens started since the last call, in start order (Robolectric hands back the newest first). */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    private fun push(action: String, extras: String? = null) {
        val intent = Intent("cn.jpush.android.intent.$action").setPackage(app.packageName)
        when (action) {
            "REGISTRATION" -> intent.putExtra("cn.jpush.android.REGISTRATION_ID", extras)
            else -> intent.putExtra("cn.jpush.android.EXTRA", extras.orEmpty())
        }
        app.sendBroadcast(intent)
    }

    @Test
    fun aRegistrationSendsTheDeviceTokenOnce() {
        val me = StandIn.logIn("13600000001")!!.customer!!.id
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1") // a device has one; Robolectric's none
        push("REGISTRATION", "reg-1")
        waitUntil { AppSession.deviceTokenProvider.isTokenRegistered() }
        push("REGISTRATION", "reg-2")
        waitUntil { true }
        assertEquals(listOf("reg-1"), state.rewards.devices.getValue(me).values.toList())
        assertEquals(1, StandIn.server.requests.count { it == "POST /api/v2/customers/$me/devices" })
    }

    @Test
    @Config(shadows = [TaskStarts::class])
    fun anOrderNotificationOpensItsStatusOverHomeAndOneWithoutExtrasOpensSplash() {
        val login = StandIn.logIn("13600000002")!!
        val order = state.cart.create(login.token, login.customer!!.id, JsonObject().apply { addProperty("restaurantId", 1) })
        order.addProperty("OrderStatus", "pending")
        started()
        push("NOTIFICATION_OPENED", """{"type":"ORDER_ACCEPTED","orderId":"${order["Id"].asInt}"}""")
        var screens = listOf<Intent>()
        waitUntil { screens += started(); screens.size >= 2 }
        assertEquals(listOf(HomeActivity::class.java.name, OrderStatusActivity::class.java.name), screens.map { it.component?.className })
        assertEquals(order["Id"].asInt, screens[1].getIntExtra("EXTRA_ORDER_ID", -1))

        push("NOTIFICATION_OPENED", "")
        waitUntil { true }
        assertEquals(SplashActivity::class.java.name, started().single().component?.className)
    }

    @Test
    fun aLocalOrderCanceledBroadcastClearsTheOrderAndGoesHome() {
        StandIn.logIn("13600000003")
        val screen = Robolectric.buildActivity(ShareReferSuccessActivity::class.java).setup().get()
        OrderManager.order = Gson().fromJson("{}", OrderModel::class.java)
        started()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(NotificationAction.ORDER_CANCELED.toString()))
        waitUntil { true }
        assertNull(OrderManager.order)
        assertTrue(screen.isFinishing)
        assertEquals(HomeActivity::class.java.name, started().single().component?.className)
    }

    @Test
    fun aTimeTickPollsInvitationsOnlyWhileTheScreenIsStarted() {
        val me = StandIn.logIn("13600000004")!!.customer!!.id
        val polls = { StandIn.server.requests.count { it == "GET /api/v2/customers/$me/invitations" } }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitUntil { polls() > 0 }
        Thread.sleep(300)
        waitUntil { true }
        val before = polls()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        waitUntil { polls() == before + 1 }

        home.pause().stop()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(before + 1, polls())
    }

    /** A search link carries its query, as SearchFragment reads it. */
    private fun link(tag: String, params: String = """{"query":"pizza"}""") =
        Intent(app, HomeActivity::class.java).putExtra("pageTag", tag).putExtra("branchParams", params)

    @Test
    fun eachPageTagLandsOnItsTabOrScreen() {
        StandIn.logIn("13600000005")
        val tabs = mapOf("HomePage" to 0, "RestaurantSearchPage" to 1, "OrderHistoryPage" to 2, "RewardsReferralPage" to 3,
            "RewardsRedeemPage" to 3, "RewardsEarnPage" to 3, "RewardsHistoryPage" to 3, "AccountPage" to 4)
        tabs.forEach { (tag, tab) ->
            val home = Robolectric.buildActivity(HomeActivity::class.java, link(tag)).setup().get()
            assertEquals(tag, tab, home.findViewById<AHBottomNavigation>(R.id.bottom_navigation).currentItem)
        }
        val screens = mapOf("RestaurantMenuPage" to RestaurantActivity::class.java, "FriendsPage" to EditFriendsActivity::class.java,
            "PaymentMethodsPage" to SelectCardActivity::class.java)
        screens.forEach { (tag, screen) ->
            started()
            val home = Robolectric.buildActivity(HomeActivity::class.java, link(tag, """{"restaurantId":1}""")).setup().get()
            val opened = started()
            assertEquals(tag, listOf(HomeActivity::class.java.name, screen.name), opened.map { it.component?.className })
            assertEquals(tag, opened[1].getStringExtra("pageTag"))
            assertTrue(home.isFinishing)
        }
    }

    @Test
    fun aLoginRequiredLinkSendsALoggedOutUserToLogInWithTheTagKept() {
        AppSession.clear()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        started()
        home.navigateToBranchUri("FriendsPage", JSONObject("""{"friendId":7}"""))
        val login = started().single()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals("FriendsPage", login.getStringExtra("pageTag"))
        assertEquals(7, JSONObject(login.getStringExtra("branchParams")!!).getInt("friendId"))
    }
}
