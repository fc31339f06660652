/*
 * Shows the current draft order held by OrderManager, lets the user swipe dishes out of it, and
 * sends it either as a free order or through WeChat Pay or Alipay. onCreate loads the order from
 * saved state or the launching intent into OrderManager, then builds the adapter and an
 * OrderSyncService for that order id. Between onResume and onPause the activity listens on the
 * bus, on local broadcasts and on the sync timer, and every fresh order goes through
 * checkOrderStatus. Once the order is no longer a draft, or a payment succeeds,
 * startOrderStatusActivity clears the order, opens the status screen and finishes.
 */
package com.dordario.clickdishes.ui.orders

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alipay.sdk.app.PayTask
import com.clickdishescn.clickdishes.R
import app.bitmaps.IntentBitmapUtils
import app.analytics.AnalyticsTracker
import com.dordario.clickdishes.app.App
import app.constants.Timeouts
import app.data.AppSession
import app.data.OrderManager
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.OrderDishEvent
import app.events.OrderTimeEvent
import app.events.ToastMessageEvent
import app.events.WeixinPayResultEvent
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.order.AlipayOrder
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.order.WeChatPayOrder
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.network.response.ReferralRewardsResponse
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.notification.NotificationAction
import app.order.sync.OrderSyncService
import com.dordario.clickdishes.ui.orders.adapters.SummaryAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import app.util.FirebaseLoggingUtil
import app.util.KeyboardUtils
import app.util.SmartBrandedToast
import app.util.SwipeForegroundCallback
import com.tencent.mm.opensdk.modelpay.PayReq
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_order_summary.*

class OrderSummaryActivity : BaseActivity(), OrderSyncService.SyncListener {
    companion object

    // Keeps the host-unavailable dialog from stacking on repeated syncs. It becomes true on any
    // call that passes the first check, and only the dialog's dismiss listener clears it.
    private var isHostUnavailableDialogShow: Boolean = false

    private lateinit var adapter: SummaryAdapter
    // Stays shown from placeOrder until a payment result, a failed transaction request or finish.
    // Each of these paths dismisses it and sets it to null.
    private var placeOrderProgressDialog: ProgressDialog? = null
    // The what value on Alipay result messages, so the handler can tell them apart from other
    // messages.
    private val SDK_PAY_FLAG = 1
    // Handler() binds to the looper of the thread that builds the activity, which is the main
    // thread. Alipay results sent from the worker thread are therefore handled on the UI thread.
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // payV2 returns a map. Only the three listed resultStatus strings lead to the
                    // status screen; any other value, including a missing key, goes to the failure
                    // branch. On success the dialog is closed by the finish override.
                    val payResult = msg.obj as Map<*, *>
                    val status = payResult["resultStatus"]
                    if (status == "9000" || status == "8000" || status == "6004") {
                        startOrderStatusActivity()
                    } else {
                        placeOrderProgressDialog?.dismiss()
                        placeOrderProgressDialog = null
                        BusProvider.bus.post(ToastMessageEvent(R.string.payment_failed))
                    }
                }
            }
        }
    }

    // A separate subscriber object, registered in onCreate and removed in onDestroy. The activity
    // itself leaves the bus in onPause, so this object still gets WeChat results while another app
    // is in front.
    private val weixinPayResultListener = object {
        @Subscribe fun onWeixinPayResultEvent(event: WeixinPayResultEvent) {
            placeOrderProgressDialog?.dismiss()
            placeOrderProgressDialog = null
            // errCode 0 opens the status screen. Any other code shows the failure toast 300 ms
            // later, posted on the list view.
            if (event.errCode == 0) {
                startOrderStatusActivity()
            } else {
                list.postDelayed({
                    BusProvider.bus.post(ToastMessageEvent(R.string.payment_failed))
                }, 300L)
            }
        }
    }
    // Built in onCreate for the order id present at that time. Its timer runs from onResume or
    // networkAvailable until onPause or networkUnavailable.
    private lateinit var mOrderSyncService: OrderSyncService
    // Forces an immediate sync when ORDER_UPDATED or HOST_ORDER_CANCELED is broadcast locally. It
    // is registered only between onResume and onPause.
    private lateinit var mOrderNotificationBroadcastReceiver: BroadcastReceiver

    override fun onBackPressed() {
        KeyboardUtils.hideKeyboard(currentFocus)
        super.onBackPressed()
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_summary)
        setHomeActionBar(getString(R.string.titile_order_summary), R.drawable.ic_back_black)

        // Saved state takes priority over the intent, so a recreated activity restores the order
        // saved in onSaveInstanceState. Only the intent path also sets
        // RestaurantManager.restaurant. If neither has an order, OrderManager keeps whatever it
        // already holds.
        if (savedInstanceState != null) {
            val model = savedInstanceState.getSerializable("EXTRA_ORDER") as OrderModel
            OrderManager.setOrder(model)
        } else if (intent.hasExtra("EXTRA_ORDER")) {
            val order = intent.getSerializableExtra("EXTRA_ORDER") as OrderModel
            OrderManager.setOrder(order)
            RestaurantManager.restaurant = order.restaurant
        }

        send_order.setOnClickListener {
            onSendOrder()
        }

        // Must run before onResume, because setOrderData and the sync callbacks use the lateinit
        // adapter.
        setListAdapter()
        checkRewardsStatus()

        // The !! requires an order to be present by now. The sync service built below is lateinit
        // and is used unconditionally by onPause, onResume and the network callbacks.
        AnalyticsTracker.trackOrderView(OrderManager.getOrder()!!)
        val currentOrder = OrderManager.getOrder()!!
        mOrderSyncService = OrderSyncService(currentOrder.id, syncListener = this)
        mOrderNotificationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mOrderSyncService.sync()
            }
        }

        FirebaseLoggingUtil.logValueEvent(this, OrderManager.getOrder()?.totalCost, OrderManager.getOrder()?.currency)
        // Paired with the unregister in onDestroy, not onPause, so WeChat results are not missed
        // while the activity is paused.
        BusProvider.bus.register(weixinPayResultListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.bus.unregister(weixinPayResultListener)
    }

    override fun onPause() {
        super.onPause()
        // Undoes onResume: leaves the bus, stops the timer and detaches the listener, so late sync
        // answers do not reach a paused activity.
        BusProvider.bus.unregister(this)
        mOrderSyncService.stopSyncTimer()
        mOrderSyncService.syncListener = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderNotificationBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached before sync() so the first answer comes back here. setOrderData
        // then shows the cached order at once, without waiting for that answer.
        BusProvider.bus.register(this)
        val filter = IntentBitmapUtils.intentFilterOf(NotificationAction.ORDER_UPDATED)
        IntentBitmapUtils.addTypeAction(filter, NotificationAction.HOST_ORDER_CANCELED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderNotificationBroadcastReceiver, filter)
        mOrderSyncService.startSyncTimer()

        mOrderSyncService.syncListener = this
        mOrderSyncService.sync()

        setOrderData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves whatever OrderManager holds, which may be null; onCreate casts it back on
        // recreation.
        outState.putSerializable("EXTRA_ORDER", OrderManager.getOrder())
        super.onSaveInstanceState(outState)
    }

    // Applies the chosen time only when the event's order id equals the current order's id;
    // otherwise it logs and ignores it. The time is written both to the order object and to
    // OrderManager.orderScheduleTimeInfo.
    @Subscribe fun onTimeScheduledEvent(event: OrderTimeEvent) {
        Log.i(TAG, "onTimeScheduledEvent event:${event.timeInfo.date} ${event.timeInfo.time}")

        val order = OrderManager.getOrder()
            if (order == null) {
                return
            }
            if (order.id != event.timeInfo.orderId) {
                Log.e(TAG, "onTimeScheduledEvent order id[${event.timeInfo.orderId}] does not match the current order id[${order.id}]")
                return
            }
        order.scheduledTime = event.timeInfo
        OrderManager.orderScheduleTimeInfo = event.timeInfo
    }

    override fun onCurrentOrderUpdate() {
        setOrderData()
    }

    override val isReceivingHostOrderUpdate: Boolean
        get() = true

    // Runs checkOrderStatus before the adapter update. If the order is no longer a draft, the
    // activity is already finishing when the adapter is refreshed with the local reference.
    private fun setOrderData() {
        val order = OrderManager.getOrder()
        if (order == null) {
            return
        }

        checkOrderStatus(order)

        adapter.updateSummary(order)
    }

    private fun checkRewardsStatus() {
        // Asks at most once while OrderManager.hasShownRewardsAlert is set. The flag is set only
        // when a reward exists, so an answer without a reward lets the next onCreate ask again.
        // The request times out after 10 units of Timeouts.timeUnit, runs on the io scheduler and
        // answers on the main thread.
        if (OrderManager.hasShownRewardsAlert) return
        val userId = AppSession.Instance.user.id
        val orderId = OrderManager.getOrder()?.id ?: return
        UserService.Factory.create().hasReferralRewards(userId, orderId)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ReferralRewardsResponse>(false) {
                    override fun onSuccess(response: ReferralRewardsResponse) {
                        if (response.hasReward()) {
                            OrderManager.hasShownRewardsAlert = true
                            showRewardsAlert(response)
                        }
                    }

                })
    }

    private fun setListAdapter() {
        val order = OrderManager.getOrder()
        // With no order, the adapter and swipe handling are never created.
        if (order == null) {
            return
        }

        list.layoutManager = LinearLayoutManager(this)
        adapter = SummaryAdapter(order)
        list.adapter = adapter

        // Swiping a dish row removes it; other rows cannot be swiped
        val callback = object : SwipeForegroundCallback() {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition
                // A swipe can arrive while the row has no adapter position, for example during a
                // pending layout; such swipes are ignored.
                if (position == RecyclerView.NO_POSITION) return

                // The cast relies on getSwipeDirs returning 0 for rows that are not OrderDish, so
                // only dish rows reach onSwiped.
                val dish = adapter.items[position] as OrderDish
                // The row goes away locally at once. removeDish then asks the server and reloads
                // the adapter from its answer.
                adapter.removeDish(dish)
                removeDish(dish)
            }

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val position = viewHolder.adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    // Without a position, the default directions are used.
                    return super.getSwipeDirs(recyclerView, viewHolder)
                }

                val item = adapter.items[position]
                if (item !is OrderDish) {
                    return 0
                }

                return super.getSwipeDirs(recyclerView, viewHolder)
            }
        }

        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    private fun onSendOrder() {
        // Checks in order: no order does nothing, an empty order or an invalid pickup time shows a
        // toast, a free order is placed directly, and anything else goes through payment.
        val order = OrderManager.getOrder()
        if (order == null) {
            return
        }
        if (order.isEmpty) {
            BusProvider.bus.post(ToastMessageEvent(getString(R.string.add_a_dish)))
            return
        }

        if (order.isInvalidPickupTime) {
            BusProvider.bus.post(ToastMessageEvent(R.string.time_unavailable))
            return
        }

        if (order.isFree) {
            // A free order skips payment and the progress dialog; it is logged and placed, and
            // success opens the status screen.
            FirebaseLoggingUtil.logEventWithValues(this, order.currency, order.totalCost, null, order.getTaxAmount(), null, null)
            OrderManager.placeOrder(observer = object : NetworkObserver<OrderModel>(true, this@OrderSummaryActivity) {
                override fun onSuccess(response: OrderModel) {
                    startOrderStatusActivity()
                }
            })
        } else {
            placeOrder(order)
        }
    }

    private fun convertToSoloOrder() {
        // The server's answer goes to onCreatedSoloOrder, which replaces the current order only
        // when the ids match.
        OrderManager.convertToSoloOrder(observer = object : NetworkObserver<OrderModel>(true, this@OrderSummaryActivity) {
            override fun onSuccess(response: OrderModel) {
                onCreatedSoloOrder(response)
            }
        })
    }

    private fun cancelOrder() {
        // Does nothing when there is no order. On success the order is cleared locally and the
        // screen closes.
        if (OrderManager.isEmpty()) return
        OrderManager.cancel(observer = object : NetworkObserver<Unit>(true, this@OrderSummaryActivity) {
            override fun onSuccess(response: Unit) {
                OrderManager.clearOrder()
                finish()
            }
        })
    }

    private fun checkOrderStatus(order: OrderModel) {
        // Both branches can fire in the same call. The restaurant name is set in every case, even
        // when the screen is leaving.
        if (order.isHostUnavailable) {
            showHostUnavailableAlert()
        }

        if (!order.isDraft) {
            startOrderStatusActivity()
        }

        restaurant.text = order.restaurantName
    }

    // The dialog cannot be cancelled, so the user must either submit the order solo or cancel it.
    // Dismissing it clears the flag, so a later sync can show it again.
    private fun showHostUnavailableAlert() {
        if (isHostUnavailableDialogShow) {
            return
        }
            if (!isFinishing) {
                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
                // only isFinishing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.app_name)
                    builder.setIcon(R.drawable.ic_logo)
                    builder.setCancelable(false)
                    builder.setMessage(R.string.host_order_unavailable)
                    builder.setPositiveButton(R.string.submit_solo_order, DialogInterface.OnClickListener { _, _ ->
                        convertToSoloOrder()
                    })
                    builder.setNegativeButton(R.string.cancel_order, DialogInterface.OnClickListener { _, _ ->
                        cancelOrder()
                    })
                    builder.setOnDismissListener(DialogInterface.OnDismissListener {
                        isHostUnavailableDialogShow = false
                    })
                    builder.show()
                }
            }
        isHostUnavailableDialogShow = true
    }

    private fun startOrderStatusActivity() {
        // Reads the order before clearOrder so the status screen still receives it. A second
        // trigger, such as a sync arriving after a payment result, finds null and returns, so only
        // one status screen starts. RESULT_OK tells the caller that the order left the draft
        // stage.
        val order = OrderManager.getOrder()
        if (order == null) {
            return
        }

        OrderManager.clearOrder()
        OrderStatusActivity.start(this, order, true)
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun finish() {
        // Closes any payment dialog on every exit path, so no dialog outlives the activity.
        placeOrderProgressDialog?.dismiss()
        placeOrderProgressDialog = null
        super.finish()
    }

    override fun networkAvailable() {
        super.networkAvailable()
        // The progress shown here is hidden by whichever sync callback answers next.
        super.showProgress()
        mOrderSyncService.startSyncTimer()
        mOrderSyncService.sync()
    }

    override fun networkUnavailable() {
        super.networkUnavailable()
        // Stops the timer while offline; networkAvailable restarts it and syncs at once.
        mOrderSyncService.stopSyncTimer()
        super.hideProgress()
        SmartBrandedToast.showBrandedToast(this, "Network connection lost. Attempting to connect")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 257 with a friend list sends invites and stops. Request 1024 reloads the adapter
        // for any result, then falls through to the checks below. For example, 1024 with RESULT_OK
        // and data refreshes the adapter and then matches neither 1 nor 2.
        if (requestCode == 257 && resultCode == Activity.RESULT_OK && data != null) {
            val friends = data.getSerializableExtra("EXTRA_FRIENDS") as ArrayList<Friend>
            sendInvites(friends)
            return
        } else if (requestCode == 1024) {
            val order = OrderManager.getOrder()
            if (order == null) {
                return
            }
            adapter.updateOrder(order)
        }

        if (resultCode != RESULT_OK || data == null) {
            return
        }

        when (requestCode) {
            // 1 re-renders the order; 2 opens the status screen only when PAYMENT_SUCCESSFUL is
            // true.
            1 -> setOrderData()
            2 -> {
                val isPayment = data.getBooleanExtra("PAYMENT_SUCCESSFUL", false)
                if (isPayment) {
                    startOrderStatusActivity()
                }
            }
        }
    }

    override fun onCreatedSoloOrder(order: OrderModel) {
        val current = OrderManager.getOrder()

        // A solo order with the same id replaces the current one and is re-rendered, which may
        // move on to the status screen. Any other order is left to the base class.
        if (current != null && current.id == order.id) {
            OrderManager.setOrder(order)
            setOrderData()
        } else {
            super.onCreatedSoloOrder(order)
        }
    }

    // Each sync answer hides the progress that networkAvailable shows for its sync.
    override fun onNetworkFailure(message: String) {
        hideProgress()
    }

    override fun onSyncFailure(code: Int, orderId: Int) {
        hideProgress()
    }

    override fun onSyncSuccess(order: OrderModel) {
        hideProgress()
        // The server order is stored before checkOrderStatus, so startOrderStatusActivity hands
        // over the synced version. The dishes are then refreshed from it.
        OrderManager.setOrder(order)
        checkOrderStatus(order)
        adapter.updateOrderDishes(order)
    }

    private fun sendInvites(friends: List<Friend>) {
        // An empty list does nothing. Without an order, one is first created for
        // RestaurantManager.restaurant, with no dish and no join link, and the method calls itself
        // again. The retry takes the invite branch only once OrderManager.getOrder returns the new
        // order.
        if (friends.isEmpty()) {
            return
        }
        val userId = AppSession.Instance.user.id
            if (OrderManager.getOrder() == null) {
                val restaurantId = RestaurantManager.restaurant!!.id
                val dish: OrderDish? = null
                val generateJoinLink = false
                OrderManager.create(restaurantId, generateJoinLink, null, dish, object : NetworkObserver<OrderModel>(true, this@OrderSummaryActivity) {
                    override fun onSuccess(response: OrderModel) {
                        sendInvites(friends)
                    }
            })
            } else {
                val order = OrderManager.getOrder() ?: return
                val request = InviteFriendsRequest(friends)
                OrderService.Factory.create()
                    .orderInviteFriends(userId, order.id, request)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : NetworkObserver<ArrayList<Unit>>(true, this@OrderSummaryActivity) {
                        override fun onSuccess(response: ArrayList<Unit>) {
                            // Records how many friends were invited, then confirms with a toast.
                            AnalyticsTracker.trackSelection(friends.size)
                            SmartBrandedToast.showBrandedToast(
                                this@OrderSummaryActivity,
                                this@OrderSummaryActivity.getString(R.string.adapter_add_guest_invitations_sent)
                            )
                        }
                    })
            }
    }

    private fun removeDish(dish: OrderDish) {
        // The send button stays disabled while the removal is in flight, so the order cannot be
        // sent mid-change; onComplete enables it again. Success reloads the adapter from the
        // server's order and posts OrderDishEvent.
        send_order.isEnabled = false
        OrderManager.remove(this, dish, object : NetworkObserver<OrderModel>(true, progressBarView = progress_bar) {
            override fun onSuccess(response: OrderModel) {
                adapter.updateOrder(response)
                BusProvider.bus.post(OrderDishEvent(dish))
            }

            override fun onComplete() {
                send_order.isEnabled = true
            }
        })
    }

    private fun createWeChatPayTransaction(order: OrderModel) {
        OrderManager.createWeChatPayRequest(object : NetworkObserver<WeChatPayOrder>(true, this@OrderSummaryActivity) {
            override fun onSuccess(response: WeChatPayOrder) {
                // Copies the server-signed fields one to one into the WeChat PayReq. The outcome
                // comes back later as a WeixinPayResultEvent to weixinPayResultListener, which
                // closes the dialog.
                val req = PayReq()
                req.appId = response.appId
                req.partnerId = response.partnerId
                req.prepayId = response.prepayId
                req.packageValue = response.packageStr
                req.nonceStr = response.nonceStr
                req.timeStamp = response.timestamp
                req.sign = response.sign
                val api = App.instance.wxApi
                api?.sendReq(req)
            }

            override fun onFailure() {
                placeOrderProgressDialog?.dismiss()
                placeOrderProgressDialog = null
            }
        })
    }

    private fun createAlipayTransaction(order: OrderModel) {
        OrderManager.createAlipayRequest(object : NetworkObserver<AlipayOrder>(true, this@OrderSummaryActivity) {
            override fun onSuccess(response: AlipayOrder) {
                // payV2 returns its result synchronously, so it runs on a new thread and sends the
                // result map to handler on the main thread. arg1 carries the order id, but
                // handleMessage does not read it.
                val payRunnable = Runnable {
                    val alipay = PayTask(this@OrderSummaryActivity)
                    val result = alipay.payV2(response.orderInfo, true)
                    val message = Message().apply {
                        what = SDK_PAY_FLAG
                        obj = result
                        arg1 = order.id
                    }
                    handler.sendMessage(message)
                }
                Thread(payRunnable).start()
            }

            override fun onFailure() {
                placeOrderProgressDialog?.dismiss()
                placeOrderProgressDialog = null
            }
        })
    }

    private fun placeOrder(order: OrderModel) {
        placeOrderProgressDialog?.dismiss()
        // Any older dialog is closed first, so only one is ever shown. payType 1 selects WeChat
        // Pay and any other value selects Alipay.
        placeOrderProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.preparing_and_sending_order))

        val paymentMethod = AppSession.Instance.config.payType
        if (paymentMethod == 1) {
            createWeChatPayTransaction(order)
        } else {
            createAlipayTransaction(order)
        }
    }

    private fun showRewardsAlert(response: ReferralRewardsResponse) {
        // Shows the server's reward message only while the activity is alive. OK just closes the
        // dialog.
        if (!isFinishing) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.rewards)
                builder.setMessage(response.message)
                builder.setPositiveButton(R.string.ok, null)
                builder.show()
            }
        }
    }
}
