/*
 * Turns JPush SDK broadcasts into app actions. A registration broadcast sends the device token to
 * the backend once, through notifyServer. A tap on a notification parses its extras JSON. Order
 * notifications fetch the order, then open either the reorder screen or the order-status screen on
 * top of HomeActivity. Invitation notifications refresh invitations and open the splash screen,
 * and most other cases also fall back to splash. All activity starts use App.AppState.context, and
 * the session state (current customer, token provider) comes from AppSession.
 */
package com.dordario.clickdishes.receiver

import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.DeviceTokenRequest
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.orders.OrderStatusActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.SplashActivity

import app.constants.OrderStatus
import app.constants.Timeouts
import app.data.AppSession
import app.data.InvitationManager
import app.util.DateTimeUtil
import app.util.DeviceInfoHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles JPush SDK broadcasts by dispatching on the intent action. Any exception thrown inside
 * onReceive, including the !! on a null extras bundle, is caught and logged at the end and the
 * intent is dropped.
 */
class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {

            val bundle = intent.extras
            // The whole bundle is dumped before dispatch, so printBundle runs for every broadcast
            // the receiver gets.
            Log.d(TAG, "[JPushReceiver] onReceive - " + intent.action + ", extras: " + printBundle(bundle!!))

            when {
                "cn.jpush.android.intent.REGISTRATION" == intent.action -> {
                    // A null registration id skips notifyServer, so nothing is sent for that
                    // broadcast.
                    val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                    Log.d(TAG, "[JPushReceiver] 接收Registration Id : $regId")
                    regId?.let {
                        notifyServer(regId)
                    }
                    //send the Registration Id to your server...

                }
                "cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action -> {
                    Log.d(TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"))
                    processCustomMessage(context, bundle)
                }
                "cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action -> {
                    Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知")
                    // Bundle.getInt returns 0 when the key is absent, so a missing id logs as 0.
                    val notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                    Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: $notificationId")

                }
                "cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action -> {
                    Log.d(TAG, "[JPushReceiver] 用户点击打开了通知")
                    if (bundle != null) {
                        // A missing EXTRA becomes "", and an empty JSON object "{}" has length 2,
                        // so both go to splash without being parsed.
                        val extras = bundle.getString("cn.jpush.android.EXTRA", "")
                        if (extras.length > 2) {
                            onNotificationClicked(extras)
                        } else {
                            // open SplashActivity
                            startSplashActivity()
                        }
                    }
                }
                "cn.jpush.android.intent.CONNECTION" == intent.action -> {
                    // A missing extra reads as false, i.e. disconnected.
                    val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                    Log.w(TAG, "[JPushReceiver]" + intent.action + " connected state change to " + connected)
                }
                else -> Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.action)
            }
        } catch (e: Exception) {
            // Catching here keeps a malformed broadcast from throwing out of onReceive.
            Log.e(TAG, "[JPushReceiver] onReceive failed - " + intent.action, e)
        }

    }

    /**
     * Example: {"type":<an order type>,"orderId":"42"} calls getOrder(42) and returns, so the next
     * screen is picked later, when the fetch finishes. JSON without "type", or a JSONException,
     * ends at startSplashActivity.
     */
    private fun onNotificationClicked(extras: String) {
        try {
            val json = JSONObject(extras)
            if (json.has("type")) {
                val notification = NotificationAction.fromType(json.getString("type"))
                // Order actions, all but HOST_ORDER_UPDATE, are matched by enum name, ignoring
                // case. orderId wins over guestOrderId, and a missing or non-numeric id falls
                // through to the splash screen.
                if (notification != NotificationAction.HOST_ORDER_UPDATE && notification.name.contains("ORDER", ignoreCase = true)) {

                    val orderId = when {
                        json.has("orderId") -> json.getString("orderId").toIntOrNull()
                        json.has("guestOrderId") -> json.getString("guestOrderId").toIntOrNull()
                        else -> null
                    }

                    if (orderId != null) {
                        getOrder(orderId)
                        return
                    }
                } else when (notification) {
                    // These types refresh invitations and then leave the when, so control still
                    // reaches startSplashActivity below.
                    NotificationAction.INVITE_RECEIVED,
                    NotificationAction.INVITE_RESENT,
                    NotificationAction.INVITE_CANCELLED,
                    NotificationAction.INVITE_EXPIRED,
                    NotificationAction.HOST_ORDER_UPDATE -> {
                        // refresh invitation list.
                        InvitationManager.checkForNewInvitations()

                    }
                    else -> return
                }
            }
        } catch (e: JSONException) {
            // After a parse failure, execution continues to the splash fallback.
            e.printStackTrace()
        }
        startSplashActivity()
    }

    private fun processCustomMessage(context: Context, bundle: Bundle) {

    }

    private fun startSplashActivity() {
        val intent = Intent(App.AppState.context, SplashActivity::class.java)
        // The receiver has no Activity of its own to start from, so NEW_TASK is set. CLEAR_TOP
        // removes screens above an existing instance of the target.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        App.AppState.context.startActivity(intent)
    }


    private fun startOrderStatusActivity(orderId: Int) {
        val intent = Intent(App.AppState.context, OrderStatusActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        // The order id travels under the key "EXTRA_ORDER_ID".
        intent.putExtra("EXTRA_ORDER_ID", orderId)
        startHomeChildActivity(intent)
    }

    private fun getOrder(orderId: Int) {
        // The customer id is read from the session when the notification is tapped, not when it
        // arrives.
        val customerId = AppSession.currentCustomer.id
        // The request times out after 10 units of Timeouts.timeUnit. Network work runs on io, and
        // callbacks run on the main thread because they start activities.
        OrderService.create().getOrder(customerId, orderId)
            .timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<OrderModel>(false) {

                override fun onSuccess(response: OrderModel) {
                    // A draft order reopens the restaurant through a reorder intent. Any other
                    // status shows the status screen, using the id from the response.
                    if (OrderStatus(response.orderStatus).status == "draft") {
                        startRestaurantActivity(response)
                    } else {
                        startOrderStatusActivity(response.id)
                    }
                }

                override fun onFailure(errorCode: Int) {
                    // A failed fetch still opens the app, via splash.
                    startSplashActivity()
                }
            })
    }
    private fun startRestaurantActivity(order: OrderModel) {
        val intent = RestaurantActivity.createReorderIntent(App.AppState.context, order)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startHomeChildActivity(intent)
    }

    /**
     * This intent is the root of the back stack built in startHomeChildActivity.
     */
    private fun getHomeIntent(): Intent {
        val homeIntent = Intent(App.AppState.context, HomeActivity::class.java)
        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        return homeIntent
    }

    private fun startHomeChildActivity(childIntent: Intent) {
        // Home goes first and the child second, so pressing Back on the child returns to
        // HomeActivity. startActivities launches both at once.
        TaskStackBuilder.create(App.AppState.context)
            .addNextIntent(getHomeIntent())
            .addNextIntent(childIntent)
            .startActivities()
    }

    /**
     * Builds the log text only and never changes the bundle.
     */
    private fun printBundle(bundle: Bundle): String {

        val builder = StringBuilder()
        for (key in bundle.keySet()) {
            // The notification id and the connection flag are read with typed getters, and every
            // other key uses bundle.get.
            when (key) {
                "cn.jpush.android.NOTIFICATION_ID" ->


                    builder.append(("\n    \n" +
                                           "    " +
                                           "key:" + key + ", value:" + bundle.getInt(key) + "\n    " +
                                           "").trimIndent())
                "cn.jpush.android.CONNECTION_CHANGE" ->

                    builder.append(("\n    \n" +
                                           "    " +
                                           "key:" + key + ", value:" + bundle.getBoolean(key) + "\n    " +
                                           "").trimIndent())
                "cn.jpush.android.EXTRA" ->
                    if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                        // An empty EXTRA appends nothing to the output.
                        Log.i(TAG, "This message has no Extra data")
                    } else {
                        try {
                            // Each top-level JSON key becomes one line showing the outer bundle
                            // key and [innerKey - value].
                            val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                            val keys = json.keys()

                            while (keys.hasNext()) {
                                val extraKey = keys.next()
                                builder.append("\nkey:" + key + ", value: [" +
                                                       extraKey + " - " + json.optString(extraKey) + "]")
                            }
                        } catch (e: JSONException) {
                            // A bad EXTRA is logged, and the entries already appended are kept.
                            Log.e(TAG, "Get message extra JSON error!")
                        }
                    }

                else -> builder.append(
                        ("\n    \n" +
                                "    " +
                                "key:" + key + ", value:" + bundle.get(key) + "\n    " +
                                "").trimIndent()
                )
            }
        }
        return builder.toString()
    }

    companion object {

        private const val TAG = "JIGUANG-Example"

        /**
         * Lives in the companion, so it can be called without a receiver instance. It returns
         * early when push is disabled or the token is already registered, so a repeated
         * registration broadcast sends nothing after one success.
         */
        fun notifyServer(id: String) {
            val tokenProvider = AppSession.deviceTokenProvider
            if (!tokenProvider.isPushEnabled()) {
                return
            }
            if (tokenProvider.isTokenRegistered()) {
                return
            }
            // The token is saved before the request, so it is stored even if the upload fails.
            tokenProvider.saveToken(id)

            val customerId = AppSession.currentCustomer.id
            // The request carries the device id, the push token and the current timestamp.
            val request = DeviceTokenRequest(
                    DeviceInfoHelper.deviceId(),
                    id,
                    DateTimeUtil.timestamp()
            )

            UserService.create()
                .sendDeviceToken(customerId, request)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<Unit>(false) {

                    override fun onSuccess(response: Unit) {
                        super.onSuccess(response)
                        // Only a successful upload sets the registered flag that stops later
                        // resends.
                        tokenProvider.setTokenRegistered(true)
                    }

                    override fun onFailure() {
                        super.onFailure()
                        // Clearing the flag on failure lets the next call to notifyServer try
                        // again.
                        tokenProvider.setTokenRegistered(false)
                    }
                })
        }

    }
}
