package com.dordario.clickdishes.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.clickdishescn.clickdishes.wxapi.WXEntryActivity
import com.dordario.clickdishes.network.StandIn
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.channel.a.a as MMessage
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the tests share: waiting for the stand-in's answers, reading toasts, typing codes, WeChat's answers, paying orders. */
object Screens {
    val state get() = StandIn.server.state

    /** Calls run on Rx's io threads and answer on the main looper. */
    fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The latest toast's text, plain or branded (a card with the message in a TextView). */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.takeIf { it.isNotEmpty() }
        ?: (ShadowToast.getLatestToast()?.view as? ViewGroup)?.let { card ->
            (0 until card.childCount).map { card.getChildAt(it) }.filterIsInstance<TextView>().lastOrNull()?.text?.toString()
        }

    fun next(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** Types the code into the six boxes of the verification page; a full code submits itself. */
    fun typeCode(activity: Activity, code: String) {
        val boxes = activity.findViewById<ViewGroup>(R.id.code)
        (0 until 6).forEach { (boxes.getChildAt(it) as EditText).setText("") }
        code.forEachIndexed { i, digit -> (boxes.getChildAt(i) as EditText).setText(digit.toString()) }
    }

    /** The seed's restaurants open every day all day, so the clock doesn't matter; the call it returns gives their hours back. */
    fun openAllDay(): () -> Unit {
        val restaurants = state.seed.getAsJsonArray("Restaurants").map { it.asJsonObject }
        val hours = restaurants.map { it["Hours"] }
        restaurants.forEach { r ->
            r.add("Hours", JsonArray().apply {
                listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").forEach { day ->
                    add(JsonObject().apply { addProperty("Day", day); addProperty("StartTime", "00:00"); addProperty("EndTime", "23:59"); addProperty("ServiceTypeId", 1) })
                }
            })
        }
        return { restaurants.zip(hours).forEach { (r, h) -> r.add("Hours", h) } }
    }

    /** The device loses its network; the call it returns gives it back. */
    fun offline(): () -> Unit {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val connected = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        return { shadowOf(manager).setActiveNetworkInfo(connected) }
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<android.view.View>(id).performClick()

    /**
     * What the WeChat app starts WXEntryActivity with to answer a sign-in: the SendAuth answer bundle, and the
     * sender's package, content and the SDK's checksum of them, which IWXAPI.handleIntent checks.
     */
    fun weChatAnswer(errCode: Int, code: String?): Intent {
        val extras = Bundle().also { SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "login" }.toBundle(it) }
        val content = "weixin://sendresp"
        return Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", MMessage.a(content, 0, "com.tencent.mm"))
    }

    /** Pays the customer's draft through the stand-in's own pay call, as billing would, which sends it. */
    fun pay(token: String, orderId: Int) {
        state.cart.weChatPayOrder(token, orderId, JsonObject().apply { addProperty("customerId", state.customer(token).id.toString()) })
        state.cart.pay(orderId)
    }

    /** A new order of the customer's (the app's request body, as JSON), paid and so sent now. */
    fun sent(token: String, body: String): Int =
        state.cart.create(token, state.customer(token).id, JsonParser.parseString(body).asJsonObject)["Id"].asInt.also { pay(token, it) }
}
