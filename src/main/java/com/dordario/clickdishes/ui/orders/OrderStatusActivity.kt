/*
 * Shows the live status of one order and keeps it current while the screen is visible. The order
 * and its id come from the launch intent or saved state, then an OrderSyncService polls for
 * updates and also syncs whenever a local order-notification broadcast arrives; every fresh order
 * goes through setOrder, which redraws the header, progress wheel, countdown and the one
 * multi-purpose action button. The sync timer, broadcast receiver, event-bus subscription and
 * countdown are all started in onResume and torn down in onPause, so those two methods must stay
 * paired. When the network is lost an empty view covers the screen and the options menu is
 * cleared; cancel, modify, invite, rate and map actions branch off the menu and that button.
 */
package com.dordario.clickdishes.ui.orders

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.addTypeAction
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.events.BusProvider
import app.events.ActiveOrderEvent
import com.dordario.clickdishes.intentFilterOf
import app.data.AppSession
import app.data.OrderHistoryManager
import app.data.OrderManager
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.NetworkStateReceiver
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.notification.NotificationAction
import app.order.sync.OrderSyncService
import com.dordario.clickdishes.ui.accounts.NotificationPreferencesActivity
import com.dordario.clickdishes.ui.friends.InviteFriendsActivity
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import app.order.status.OrderStatusAdapter
import com.dordario.clickdishes.ui.restaurants.RatingActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.ProgressWheel
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import app.util.AmplifyHelper
import app.util.FirebaseLoggingUtil
import app.util.DeviceInfoHelper
import app.util.PhoneNumberUtil
import app.util.SmartBrandedToast
import com.dordario.clickdishes.util.setTextBold
import com.dordario.clickdishes.view.EmptyView
import com.dordario.clickdishes.view.LoadingIndicatorView
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView
import com.google.android.material.appbar.AppBarLayout
import com.robinhood.ticker.TickerView

import com.github.stkent.amplify.tracking.interfaces.IEvent
import com.github.stkent.amplify.tracking.interfaces.IEventListener
import com.squareup.otto.Subscribe

class OrderStatusActivity : BaseActivity(), OrderSyncService.SyncListener, ShowsNetworkError {

    /**
     * Status list adapter, assigned in onCreate before anything else touches it; setOrder and the
     * countdown both push the current order into it.
     */
    lateinit var adapter: OrderStatusAdapter

    /**
     * Id of the watched order; it must be set by the end of onCreate because the sync service is
     * built from it, and it is compared against incoming ids in onCreatedSoloOrder and
     * onRejectHostOrderUpdate.
     */
    private var id: Int? = null
    /**
     * Latest known snapshot of the order, replaced on sync success, solo conversion and solo-order
     * callbacks, and saved across recreation.
     */
    private var order: OrderModel? = null

    /**
     * At most one countdown runs at a time: startTimer cancels the previous one before creating
     * another, and onPause cancels and clears it.
     */
    private var timer: CountDownTimer? = null

    private lateinit var mOrderSyncService: OrderSyncService
    /**
     * Created in onCreate; registered in onResume and unregistered in onPause.
     */
    private lateinit var mOrderNotificationBroadcastReceiver: BroadcastReceiver

    /**
     * Keeps repeated syncs from stacking host-unavailable dialogs; the dialog's dismiss listener
     * resets it to false.
     */
    private var isHostUnavailableDialogShow = false
    /**
     * Both branches of onCreate overwrite this, so the true initializer never survives onCreate;
     * it controls whether back relaunches Home and is forwarded to RatingActivity.
     */
    private var fromCurrentOrder = true

    private fun addOnOffsetChangedListener() {
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        // Fade the toolbar title in and the header out while the app bar collapses.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar, verticalOffset ->
            val appBarHeight = appBar.getMeasuredHeight().toFloat()
            val toolbar: ViewGroup = findViewById(R.id.toolbar)
            // Distance the bar can travel before only the toolbar and status bar remain;
            // verticalOffset runs from 0 down to minus this value. Example: bar 600, toolbar 150,
            // status bar 50 gives 400; at offset -100 the ratio is 0.75, so the title shows at
            // alpha 0.25 and the header at 0.75, while at offset 0 the ratio is 1 and the title is
            // GONE.
            val collapseHeight = appBarHeight - toolbar.measuredHeight - statusBarHeight
            val ratio = (collapseHeight + verticalOffset) / collapseHeight
            findViewById<TextView>(R.id.toolbar_title).visibility = if (ratio < 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.toolbar_title).alpha = 1f - ratio
            findViewById<RelativeLayout>(R.id.header).alpha = ratio
        })
    }

    /**
     * On success the local history entry is marked cancelled before leaving for Home, which also
     * finishes this screen.
     */
    private fun cancelOrder() {
        OrderManager.cancel(order, object : NetworkObserver<Unit>(true, this@OrderStatusActivity, null, false) {
            override fun onSuccess(response: Unit) {
                OrderHistoryManager.updateOrderStatus(order!!.id, "cancelled")
                startHomeActivity()
            }
        })
    }

    /**
     * The server answers with a new order, so both id and order are replaced; setOrder then points
     * the sync service at the new id, keeping later polling and id comparisons on the solo order.
     */
    private fun convertToSoloOrder() {
        OrderManager.convertToSoloOrder(order, object : NetworkObserver<OrderModel>(true, this@OrderStatusActivity, null, false) {
            override fun onSuccess(response: OrderModel) {
                id = response.id
                order = response
                setOrder(response)
            }
        })
    }

    override fun hideNetworkError() {
        val emptyLayout = findViewById<FrameLayout>(R.id.empty_layout)
        emptyLayout.visibility = View.GONE
        // The menu must be rebuilt because onCreateOptionsMenu inflates items only while
        // empty_layout is GONE.
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result from the invite screen started with the same code; the chosen friends arrive as a
        // serialized list under EXTRA_FRIENDS.
        if (requestCode == 257 && resultCode == RESULT_OK && data != null) {
            val friends = data.getSerializableExtra("EXTRA_FRIENDS") as ArrayList<Friend>
            sendInvites(friends)
        }
    }

    override fun onBackPressed() {
        // When opened from the current-order flow, Home is launched with CLEAR_TASK plus NEW_TASK
        // so the whole back stack is replaced; otherwise finishing simply returns to the previous
        // screen.
        if (fromCurrentOrder) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        finish()
    }

    /**
     * Re-renders the cached order without fetching; events arrive only between the bus
     * registration in onResume and the unregistration in onPause.
     */
    @Subscribe
    fun onChangeActiveOrderEvent(event: ActiveOrderEvent) {
        if (order != null) {
            setOrder(order!!)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A logged-out user goes to login, and returning before setContentView keeps the rest of
        // onCreate from running.
        if (AppSession.isLoggedOut) {
            LoginActivity.start(this)
            finish()
            return
        }

        setContentView(R.layout.activity_order_status)
        setHomeActionBar(null, R.drawable.ic_close_black)

        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        adapter = OrderStatusAdapter()
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        findViewById<DefaultLayoutPromptView>(R.id.prompt_view).addPromptEventListener(object : IEventListener {
            override fun notifyEventTriggered(event: IEvent) {
                AnalyticsTracker.trackFeedbackEvent(event)
            }
        })

        // The ticker animates through these characters, which include every digit and the colon
        // that the countdown text uses.
        findViewById<TickerView>(R.id.time_remaining).setCharacterList(charArrayOf('\u0000', ':', '9', '8', '7', '6', '5', '4', '3', '2', '1', '0'))

        addOnOffsetChangedListener()

        findViewById<Button>(R.id.invite_guest).setOnClickListener { startInviteFriendsActivity() }

        // Saved state wins over the intent, so a recreated screen keeps the order as updated by
        // syncs or solo conversion rather than the launch snapshot; the id defaults are never used
        // because each key is checked first.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_ORDER_ID")) {
                id = savedInstanceState.getInt("EXTRA_ORDER_ID", -1)
            }
            if (savedInstanceState.containsKey("EXTRA_ORDER")) {
                order = savedInstanceState.getSerializable("EXTRA_ORDER") as OrderModel
            }
            fromCurrentOrder = savedInstanceState.getBoolean("EXTRA_FROM_CURRENT_ORDER")
        } else {
            if (intent.hasExtra("EXTRA_ORDER_ID")) {
                id = intent.getIntExtra("EXTRA_ORDER_ID", 0)
            }
            if (intent.hasExtra("EXTRA_ORDER")) {
                // The order travels nested in a Bundle under the same key, matching how
                // createIntent packs it.
                order = intent.getBundleExtra("EXTRA_ORDER")!!.getSerializable("EXTRA_ORDER") as OrderModel
            }
            fromCurrentOrder = intent.getBooleanExtra("EXTRA_FROM_CURRENT_ORDER", false)
        }

        // The launch must supply EXTRA_ORDER_ID, since the non-null assertion throws if neither
        // source set id.
        mOrderSyncService = OrderSyncService(id!!)

        // The broadcast's contents are ignored; any matching action just triggers a sync whose
        // result comes back through the SyncListener callbacks.
        mOrderNotificationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mOrderSyncService.sync()
            }
        }
    }

    /**
     * While the network-error view is showing the menu is emptied; otherwise cancel and modify are
     * removed unless the order flags them true, so a null order shows neither.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val emptyLayout = findViewById<FrameLayout>(R.id.empty_layout)
        if (emptyLayout.visibility == View.GONE) {
            menuInflater.inflate(R.menu.order_status_menu, menu)
            if (order?.isCancellable != true && menu != null) {
                menu.removeItem(R.id.action_cancel)
            }
            if (order?.isModifiable != true && menu != null) {
                menu.removeItem(R.id.action_modify)
            }
        } else {
            menu?.clear()
        }
        return true
    }

    /**
     * Each action opens a dialog or screen; the result still comes from the superclass, which
     * handles any other item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_cancel -> showCancelOrderDialog()
            R.id.action_view -> startViewOrderActivity()
            R.id.action_map -> startMapActivity()
            R.id.action_modify -> showModifyOrderDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Undoes everything onResume set up, so no countdown, bus event, sync callback or broadcast
     * reaches this screen while paused.
     */
    override fun onPause() {
        super.onPause()

        timer?.cancel()
        timer = null

        OrderManager.clearOrder()

        BusProvider.bus.unregister(this)

        stopOrderSynchronization()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderNotificationBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        // One filter matches the base updated action plus the thirteen accepted, rejected,
        // cancelled and removed actions added below, covering host, guest and invitation updates.
        val orderIntentFilterWithStatus = intentFilterOf(NotificationAction.ORDER_UPDATED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.ORDER_ACCEPTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.ORDER_REJECTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.ORDER_CANCELED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.INVITE_ACCEPTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.INVITE_REJECTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.HOST_ORDER_ACCEPTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.HOST_ORDER_REJECTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.HOST_ORDER_CANCELED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.HOST_ORDER_REMOVED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.GUEST_ORDER_ACCEPTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.GUEST_ORDER_REJECTED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.GUEST_ORDER_CANCELED)
        addTypeAction(orderIntentFilterWithStatus, NotificationAction.GUEST_ORDER_REMOVED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderNotificationBroadcastReceiver, orderIntentFilterWithStatus)

        // Connectivity is checked on each resume; offline, syncing is stopped and the error view
        // shown, and its retry callback restarts syncing.
        if (NetworkStateReceiver.isNetworkCurrentlyAvailable) {
            startOrderSynchronization()
            hideNetworkError()
        } else {
            stopOrderSynchronization()
            onNetworkError()
        }

        BusProvider.bus.register(this)

        // The cached order is drawn at once instead of waiting for the first sync, and the
        // countdown cancelled in onPause is restarted; with a null order startTimer only cancels.
        if (order != null) {
            setOrder(order!!)
        }
        invalidateOptionsMenu()
        startTimer(order)

        // Count launches while a push reminder is still pending; remind only during the first ones.
        if (!AppSession.deviceTokenProvider.isGlobalPushReminderShown ||
                !AppSession.deviceTokenProvider.isOrderPushReminderShown) {
            val preferences = AppSession.deviceTokenProvider
            preferences.launchCount = preferences.launchCount + 1
        }

        // Reminders appear only while launchCount is at most 2, so with a pending reminder the
        // first two resumes may show a dialog and the third does not; the global reminder takes
        // priority and the order reminder is considered only once the global one is marked shown.
        if (AppSession.deviceTokenProvider.launchCount <= 2) {
            if (!AppSession.deviceTokenProvider.isGlobalPushReminderShown) {

                // Dialogs are shown only to a live screen; isDestroyed exists only from
                // JELLY_BEAN_MR1, so older versions check isFinishing alone.
                if (!isFinishing &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {


                    val builder = AlertDialog.Builder(this, com.clickdishescn.clickdishes.R.style.AlertDialogTheme)
                    builder.setTitle(R.string.global_push_notifications_reminder_dialog_title)
                    val message = getString(R.string.global_push_notifications_reminder_dialog_description)
                    builder.setMessage(message.setTextBold())
                    builder.setPositiveButton(R.string.global_push_notifications_reminder_dialog_positive) { dialog, which ->
                        startNotificationPreferencesActivity()
                        dialog.dismiss()
                    }
                    builder.setNegativeButton(R.string.global_push_notifications_reminder_dialog_neutral) { dialog, which -> dialog.dismiss() }
                    builder.show()

                }
            } else {

                if (!AppSession.deviceTokenProvider.isOrderPushReminderShown) {

                    if (!isFinishing &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                        val builder = AlertDialog.Builder(this, com.clickdishescn.clickdishes.R.style.AlertDialogTheme)
                        builder.setTitle(R.string.order_push_notifications_reminder_dialog_title)
                        val message = getString(R.string.order_push_notifications_reminder_dialog_description)
                        builder.setMessage(message.setTextBold())
                        builder.setPositiveButton(R.string.order_push_notifications_reminder_dialog_positive) { dialog, which ->
                            startNotificationPreferencesActivity()
                            dialog.dismiss()
                        }
                        builder.setNegativeButton(R.string.order_push_notifications_reminder_dialog_neutral) { dialog, which -> dialog.dismiss() }
                        builder.show()
                    }
                }
            }
        }
    }

    /**
     * Writes the same keys onCreate reads back, skipping id and order when null so onCreate's
     * containsKey checks stay false.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (id != null) {
            outState.putInt("EXTRA_ORDER_ID", id!!)
        }
        if (order != null) {
            outState.putSerializable("EXTRA_ORDER", order)
        }
        outState.putBoolean("EXTRA_FROM_CURRENT_ORDER", fromCurrentOrder)
        super.onSaveInstanceState(outState)
    }

    private fun getTimer(order: OrderModel): CountDownTimer {
        // Counts down the remaining pickup time in 250 ms ticks; the order is captured when the
        // timer is built, so a newer synced order reaches it only after startTimer builds a new
        // one.
        return object : CountDownTimer(order.remainingPickupTime, 250) {

            /**
             * Each flag makes the adapter refresh once, on the first tick where the order reports
             * last-minute or out-for-delivery.
             */
            private var lastMinuteShown: Boolean = false
            private var outForDeliveryShown: Boolean = false

            override fun onFinish() {
                adapter.setOrder(order)
                showCompletedUI()
            }

            override fun onTick(millisUntilFinished: Long) {
                val totalPickupTime = order.totalPickupTime.toInt()
                // A zero total would divide by zero in the progress formula below, so the tick is
                // skipped.
                if (totalPickupTime == 0) return
                if (!outForDeliveryShown && order.isOutForDelivery) {
                    outForDeliveryShown = true
                    adapter.setOrder(order)
                }
                if (!lastMinuteShown && order.isLastMinute) {
                    lastMinuteShown = true
                    adapter.setOrder(order)
                }
                // Maps elapsed time to 0 to 360 degrees of the wheel: total 600000 ms with 150000
                // left gives 450000 * 360 / 600000 = 270.
                val progress = (totalPickupTime - millisUntilFinished.toInt()) * 360 / totalPickupTime
                setOrderProgress(progress)
                // Example: 150000 ms left becomes 150 s, then 2 minutes and 30 seconds, shown as
                // 02:30 in both the ticker and the toolbar title.
                val totalSeconds = millisUntilFinished.toInt() / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                val timeRemaining = String.format("%02d:%02d", minutes, seconds)
                findViewById<TickerView>(R.id.time_remaining).text = timeRemaining
                findViewById<TextView>(R.id.toolbar_title).text = timeRemaining
                // Re-evaluated on every tick: invites are hidden for delivery orders, guests, or
                // when the group-send window is missing or expired, and shown otherwise.
                if (order.usingDelivery() || order.groupSendExpiryDate.isNullOrEmpty() ||
                        order.groupSendExpired() || order.isGuest) {
                    findViewById<Button>(R.id.invite_guest).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.invite_guest).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun handleHostUnavailable(order: OrderModel) {
        // Applies only to pending orders whose hostOrderId is null or nonzero; the dialog also
        // requires the stored order, not this parameter, to flag the host as unavailable.
        if (order.isPending
                && (order.hostOrderId == null || order.hostOrderId != 0)) {
            findViewById<Button>(R.id.invite_guest).visibility = View.GONE
            if (this.order?.isHostUnavailable == true &&
                    !isHostUnavailableDialogShow &&
                    !isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.host_order_unavailable)
                // Not cancelable, so the user must choose between continuing alone and cancelling.
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.submit_solo_order) { _, _ -> convertToSoloOrder() }
                builder.setNegativeButton(R.string.cancel_order) { _, _ -> cancelOrder() }
                builder.setOnDismissListener(DialogInterface.OnDismissListener { isHostUnavailableDialogShow = false })
                builder.show()
                isHostUnavailableDialogShow = true
            }
        }
    }

    /**
     * Central renderer for every update: the first matching status picks the UI, and only the
     * preparing branch restarts the countdown here. It also points the sync service at order.id,
     * so polling follows an order whose id changed.
     */
    private fun setOrder(order: OrderModel) {
        mOrderSyncService.orderId = order.id
        adapter.setOrder(order)
        handleHostUnavailable(order)
        findViewById<TextView>(R.id.short_code).text = getString(R.string.format_order_short_code, order.shortCode)
        if (order.isPending) {
            showPendingUI(order)
        } else if (order.isAccepted) {
            showAcceptedUI(order)
        } else if (order.isPreparing) {
            showPreparingUI()
            startTimer(order)
        } else if (order.isCompleted) {
            showCompletedUI()
        } else if (order.isRejected) {
            showRejectedUI()
        }
        val invitePeopleButton = findViewById<Button>(R.id.invite_guest)
        // Final override on the invite button: guests never see it, and a host loses it once a set
        // group-send expiry has passed, even if a status branch just made it visible.
        if (order.isGuest || (invitePeopleButton.visibility == View.VISIBLE && order.isHost &&
                        !order.groupSendExpiryDate.isNullOrEmpty() && order.groupSendExpired())) {
            invitePeopleButton.visibility = View.GONE
        }
    }

    private fun showAcceptedUI(order: OrderModel) {
        findViewById<LoadingIndicatorView>(R.id.loading_dots).hide()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.accepted)
        // Scheduled orders show a full wheel and a smile with no countdown; others show the ticker
        // and start counting down.
        if (order.isScheduledOrder) {
            findViewById<ImageView>(R.id.status_image).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.status_image).setImageResource(R.drawable.smile_face)
            findViewById<ProgressWheel>(R.id.progress).progress = 360
        } else {
            findViewById<ImageView>(R.id.status_image).visibility = View.GONE
            findViewById<TickerView>(R.id.time_remaining).visibility = View.VISIBLE

            startTimer(order)
        }
    }

    private fun showPendingUI(order: OrderModel) {
        findViewById<ImageView>(R.id.status_image).visibility = View.GONE
        findViewById<LoadingIndicatorView>(R.id.loading_dots).show()
        findViewById<TickerView>(R.id.time_remaining).visibility = View.GONE
        // Resets the wheel to 0 and cancels the countdown without clearing the field.
        setOrderProgress()
        timer?.cancel()

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.waiting)
        if (order.isHost && !order.usingDelivery()) {
            showInviteGuestButton()
        } else {
            findViewById<Button>(R.id.invite_guest).visibility = View.GONE
        }
    }

    private fun startTimer(order: OrderModel?) {
        timer?.cancel()
        if (order != null) {
            // Because && binds tighter than ||, this means preparing, or accepted and not
            // scheduled; pending, completed and rejected orders get no timer.
            if (order.isPreparing || order.isAccepted && !order.isScheduledOrder) {
                timer = getTimer(order)
                timer?.start()
            }
        }
    }

    /**
     * Text and listener are reset each time because showRatingButton reuses the same button for
     * rating.
     */
    private fun showInviteGuestButton() {
        findViewById<Button>(R.id.invite_guest).setText(R.string.invite_friends_order_together)
        findViewById<Button>(R.id.invite_guest).visibility = View.VISIBLE
        findViewById<Button>(R.id.invite_guest).setOnClickListener { startInviteFriendsActivity() }
    }

    public override fun onCreatedSoloOrder(order: OrderModel) {
        // Solo orders for other ids are left to BaseActivity; only the watched id is adopted here.
        if (id == null || id!! != order.id) {
            super.onCreatedSoloOrder(order)
            return
        }
        this.order = order
        setOrder(order)
    }

    private fun sendInvites(friends: List<Friend>) {
        // An empty selection sends no request.
        if (friends.isEmpty()) {
            return
        }
        val userID = AppSession.user.id
        val orderID = order!!.id
        // Times out after 10 units of Timeouts.timeUnit, runs the request on the IO scheduler and
        // delivers the result on the main thread for the toast.
        OrderService.Factory.create().orderInviteFriends(userID, orderID, InviteFriendsRequest(friends)).timeout(10L, Timeouts.timeUnit).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(object : NetworkObserver<ArrayList<Unit>>(true, this@OrderStatusActivity) {
            public override fun onSuccess(response: ArrayList<Unit>) {
                AnalyticsTracker.trackSelection(friends.size)
                SmartBrandedToast.showBrandedToast(this@OrderStatusActivity, getString(R.string.adapter_add_guest_invitations_sent))
            }
        })
    }

    private fun showModifyOrderDialog() {
        val model = order
        // Modifying is offered only as a phone call to the restaurant; a null phone number is
        // ignored by startCallActivity.
        if (model != null && model.isModifiable && !isFinishing &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.cancel_order_accepted))
            builder.setPositiveButton(R.string.call) { _, _ ->
                FirebaseLoggingUtil.logCallRestaurant(this)
                startCallActivity(model.restaurantPhoneNo)
            }
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
        }
    }

    private fun showCancelOrderDialog() {
        // The cancellable flag is checked again here since the menu can reflect an older order.
        if (order != null && order!!.isCancellable && !isFinishing &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.cancel_order_question))
            builder.setPositiveButton(R.string.cancel_order) { _, _ ->
                FirebaseLoggingUtil.logCancelOrder(this)
                cancelOrder()
            }
            builder.setNegativeButton(R.string.dismiss, null)
            builder.show()
        }
    }

    private fun showPreparingUI() {
        findViewById<ImageView>(R.id.status_image).visibility = View.GONE
        findViewById<LoadingIndicatorView>(R.id.loading_dots).hide()
        findViewById<TickerView>(R.id.time_remaining).visibility = View.VISIBLE
    }

    /**
     * Also reached from the countdown's onFinish, so a finished timer shows the ready state even
     * before a sync reports completion.
     */
    private fun showCompletedUI() {
        findViewById<ImageView>(R.id.status_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.status_image).setImageResource(R.drawable.ic_check_white)
        setOrderProgress(360)
        findViewById<LoadingIndicatorView>(R.id.loading_dots).hide()
        findViewById<TickerView>(R.id.time_remaining).visibility = View.GONE
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.ready)
        AmplifyHelper.showPromptIfNeeded(findViewById(R.id.prompt_view))
        showRatingButton()
    }

    private fun showRejectedUI() {
        findViewById<ImageView>(R.id.status_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.status_image).setImageResource(R.drawable.sad_face)
        findViewById<ProgressWheel>(R.id.progress).progress = 360
        findViewById<LoadingIndicatorView>(R.id.loading_dots).hide()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.rejected)
        findViewById<Button>(R.id.invite_guest).visibility = View.GONE
    }

    private fun showRatingButton() {
        // Users who have already rated are offered an update instead of a new rating.
        if (order?.currentUser != null && order?.currentUser?.hasRated() == true) {
            findViewById<Button>(R.id.invite_guest).setText(R.string.update_restaurant_rating)
        } else {
            findViewById<Button>(R.id.invite_guest).setText(R.string.rate_restaurant)
        }
        findViewById<Button>(R.id.invite_guest).visibility = View.VISIBLE
        findViewById<Button>(R.id.invite_guest).setOnClickListener { startRatingActivity() }
    }

    /**
     * The screen finishes even when no order is loaded.
     */
    private fun startRatingActivity() {
        if (order != null) {
            RatingActivity.start(this, order!!, fromCurrentOrder)
        }
        finish()
    }

    private fun startViewOrderActivity() {
        if (order != null) {
            CompletedOrderActivity.start(this, order!!)
        }
    }

    private fun startHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        // Unlike the back path, CLEAR_TOP keeps any tasks below an existing Home instance rather
        // than clearing the whole task.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun startInviteFriendsActivity() {
        val intent = Intent(this, InviteFriendsActivity::class.java)
        intent.putExtra("EXTRA_ORDER_ID", order?.id)
        // the result is handled in onActivityResult under the same request code
        startActivityForResult(intent, 257)
    }

    private fun startNotificationPreferencesActivity() {
        val intent = Intent(this, NotificationPreferencesActivity::class.java)
        startActivity(intent)
    }

    private fun startMapActivity() {
        if (order != null) {
            // When the package checked here is installed, its own URI scheme is tried first; a
            // parse or launch failure is printed and falls through to the web marker link.
            if (DeviceInfoHelper.isAppInstalled("com.autonavi.minimap")) {
                try {
                    startActivity(Intent.parseUri("androidamap://viewMap?sourceApplication=" + getString(R.string.app_name) + "&poiname=" + Uri.encode(order!!.restaurantName) + "&lat=" + order!!.restaurantLatitude + "&lon=" + order!!.restaurantLongitude + "&dev=0", 0))
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // The web link takes longitude before latitude in one position parameter, while the
            // app URI uses separate lat and lon parameters; the name is URI-encoded in both.
            val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://uri.amap.com/marker?position=" + order!!.restaurantLongitude + "," + order!!.restaurantLatitude + "&name=" + Uri.encode(order!!.restaurantName)))
            startActivity(intent)
        }
    }

    /**
     * The menu is rebuilt because cancel and modify depend on the new order's flags.
     */
    override fun onSyncSuccess(order: OrderModel) {
        this.order = order
        setOrder(order)
        invalidateOptionsMenu()
    }

    public override fun onRejectHostOrderUpdate(hostOrderUpdate: Invitation) {
        super.onRejectHostOrderUpdate(hostOrderUpdate)

        // Only when OrderManager has no current order and the rejected update names this guest
        // order does the screen leave for Home.
        if (OrderManager.order == null) {
            val guestOrderId = hostOrderUpdate.guestOrderId

            if (id != null && guestOrderId == id!!) {
                val intent = Intent(this, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onSyncFailure(code: Int, orderId: Int) {
        // A 404 means the order no longer exists, so the user is sent Home; other failure codes
        // leave the screen as it is.
        if (code == 404) {
            startHomeActivity()
        }
    }

    override fun onNetworkFailure(message: String) {
        onNetworkError()
    }

    private fun onNetworkError() {
        // The retry callback hides the error view and restarts syncing.
        showNetworkError {
            hideNetworkError()
            startOrderSynchronization()
        }
    }

    private fun startOrderSynchronization() {
        // Attaches this screen as listener and syncs at once, so the first update does not wait
        // for the periodic timer.
        mOrderSyncService.startSyncTimer()
        mOrderSyncService.syncListener = this
        mOrderSyncService.sync()
    }

    private fun stopOrderSynchronization() {
        mOrderSyncService.stopSyncTimer()
        // Detaching the listener stops sync results from reaching this paused or offline screen.
        mOrderSyncService.syncListener = null
    }

    private fun startCallActivity(restaurantPhoneNo: String?) {
        if (restaurantPhoneNo == null) {
            return
        }
        try {
            // ACTION_DIAL with an RFC 3966 tel URI opens the dialer prefilled without placing the
            // call; failures are only logged.
            val formattedNumber = PhoneNumberUtil.formatRfc3966(restaurantPhoneNo)

            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(formattedNumber)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            com.orhanobut.logger.Logger.e("Could not find activity to handle dial action.")
        } catch (e: Exception) {
            com.orhanobut.logger.Logger.e("Failed to start call activity. " + e.message)
        }

    }

    /**
     * Animates the wheel's progress property to the target over 350 ms with deceleration; the
     * default 0 resets it.
     */
    private fun setOrderProgress(value: Int = 0) {
        val animator = ObjectAnimator.ofInt(findViewById<ProgressWheel>(R.id.progress), "progress", value)
        animator.duration = 350
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    override fun showNetworkError(onRefresh: () -> Unit) {
        // Shows the empty view with the retry callback, hides the loading bar and rebuilds the
        // menu so it is cleared while the error shows.
        findViewById<EmptyView>(R.id.empty).showNoInternetView(onRefresh)
        findViewById<FrameLayout>(R.id.empty_layout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.progress_bar).visibility = View.GONE
        invalidateOptionsMenu()
    }

    companion object {
        /**
         * Packs the order inside a Bundle under EXTRA_ORDER and the id separately, matching how
         * onCreate reads them back.
         */
        fun createIntent(context: Context, order: OrderModel, fromCurrentOrder: Boolean): Intent {
            val intent = Intent(context, OrderStatusActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("EXTRA_ORDER", order)
            intent.putExtra("EXTRA_ORDER", bundle)
            intent.putExtra("EXTRA_ORDER_ID", order.id)
            intent.putExtra("EXTRA_FROM_CURRENT_ORDER", fromCurrentOrder)
            return intent
        }

        fun start(context: Context, order: OrderModel, fromCurrentOrder: Boolean) {
            context.startActivity(createIntent(context, order, fromCurrentOrder))
        }
    }
}
