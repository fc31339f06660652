/*
 * Acts as the shared parent for the app's screens. It connects each one to session-wide concerns:
 * order invitations and host pickup-time changes, order, network, time and locale broadcasts, app
 * version checks, event-bus toasts, the toolbar and progress overlay, Branch tag navigation, and
 * AMap location fixes. Lifecycle methods pair up this wiring: onCreate subscribes to
 * InvitationManager and builds the receivers and location client, onStart registers receivers and
 * checks the version, onResume starts the bus listener and polls for invitations, and onPause,
 * onStop and onDestroy undo these steps. Subclasses opt in through the open flags and hook methods
 * such as onCurrentOrderUpdate and onCreatedSoloOrder.
 */
package com.dordario.clickdishes.ui.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.models.version.AppVersion
import com.dordario.clickdishes.models.version.Version
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.NetworkStateReceiver
import com.dordario.clickdishes.network.request.UpdateProfileRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.VersionResponse
import com.dordario.clickdishes.network.service.AppService
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.receiver.TimeTickBroadcastReceiver
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.orders.OrderSummaryActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.clickdishescn.clickdishes.R
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.base.core.addNotificationAction
import app.base.core.toIntentFilter
import app.constants.PageActivityMap
import app.constants.Timeouts
import app.data.AppSession
import app.data.InvitationManager
import app.data.LocationManager
import app.data.OrderManager
import app.events.BusProvider
import app.events.MessageEvent
import app.events.ToastMessageEvent
import app.util.DateTimeUtil
import app.util.KeyboardUtils
import app.util.LocaleUtil
import app.base.core.util.NavigationUtil
import app.util.SmartBrandedToast
import org.json.JSONObject
import java.util.Date
import java.util.Locale

/**
 * Implements the network, invitation dialog and AMap listener interfaces itself, so the receivers,
 * dialogs and location client all call back into this activity.
 */
abstract class BaseActivity :
        AppCompatActivity(),
        NetworkStateReceiver.NetworkStateReceiverListener,
        SwitchableProgressBar,
        InvitationAlertDialog.OnInvitationStatusChangedListener,
        AMapLocationListener {

    /**
     * Keeps only the text after the last dot of localClassName and is computed on first use; for
     * example "ui.home.HomeActivity" becomes "HomeActivity", and a name without a dot is returned
     * unchanged.
     */
    protected val TAG: String by lazy {
        if (localClassName.contains('.'))
            localClassName.substring(localClassName.lastIndexOf('.') + 1)
        else
            localClassName
    }
    /**
     * Holds the open invitation dialog so that a newer invitation can replace it and a null
     * invitation from the observer can close it.
     */
    private var mInvitationAlertDialog: InvitationAlertDialog? = null
    /**
     * Holds the open host-update dialog; showHostOrderUpdateAlertDialog dismisses it before
     * building a new one, so at most one is tracked.
     */
    private var mHostOrderUpdateAlertDialog: AlertDialog? = null
    /**
     * Created in initLocationClient and released and nulled in onDestroy; the safe calls in
     * startLocationUpdates then do nothing once it is null.
     */
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null

    /**
     * Subclasses override this to true to get invitation dialogs and polling.
     * isReceivingHostOrderUpdate below only widens polling in onResume and on time ticks; the
     * host-update observer itself checks just the guest flag.
     */
    open val isReceivingOrderInvitations = false
    open val isReceivingHostOrderUpdate = false

    /**
     * Assigned in onCreate, registered in onStart and unregistered in onStop, so each registration
     * is matched by exactly one removal.
     */
    lateinit private var mNetworkStateReceiver: NetworkStateReceiver
    lateinit private var mOrderUpdateReceiver: BroadcastReceiver
    lateinit private var mTimeTickBroadcastReceiver: TimeTickBroadcastReceiver
    lateinit private var mLocaleChangedReceiver: BroadcastReceiver
    /**
     * Read on the page object that PageActivityMap returns in branchNavigate; when it is true and
     * nobody is logged in, navigation detours to LoginActivity and carries the tag and params
     * along.
     */
    open val mIsLoginRequired = false
    /**
     * Non-null while the progress layout is attached to the content frame; showProgress and
     * hideProgress both use it as their guard.
     */
    private var pdView: View? = null
    /**
     * Looked up once by setToolbar; setTitle writes into this custom toolbar TextView rather than
     * the action bar's own title.
     */
    private var titleTextView: TextView? = null
    private var mToolbar: Toolbar? = null
    /**
     * Keeps the same subscriber instance that startBusListener registered, so stopBusListener can
     * unregister that exact object.
     */
    private var busEventListener: Any? = null
    /**
     * Uses the first entry of the locale list on API 24 and later, and the single legacy locale
     * field on older versions.
     */
    val locale: Locale
        get() = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }

    companion object

    /**
     * A non-null invitation shows or replaces the dialog, and null closes a dialog that is still
     * showing. Nothing happens unless the screen opted in and the user is not a guest.
     */
    private val invitationObserver = Observer<Invitation?> { invitation ->
        if (isReceivingOrderInvitations && !AppSession.Instance.isGuest) {
            invitation?.let { showNextInvitation(invitation) } ?: mInvitationAlertDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    mInvitationAlertDialog = null
                }
            }
        }
    }

    /**
     * Same pattern as invitationObserver, but it is gated only on the user not being a guest, so
     * any screen can show the pickup-time dialog.
     */
    private val hostOrderUpdateObserver = Observer<Invitation?> { hostOrderUpdate ->
        if (!AppSession.Instance.isGuest) {
            hostOrderUpdate?.let { update -> showHostOrderUpdateAlertDialog(update) }
                    ?: mHostOrderUpdateAlertDialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                            mHostOrderUpdateAlertDialog = null
                        }
                    }
        }
    }

    /**
     * Only an invitation that was still "pending" opens the restaurant with the returned order;
     * accepted invitations with any other status are ignored here.
     */
    override fun onAccepted(acceptedInvitation: Invitation, order: OrderModel) {
        if (acceptedInvitation.inviteStatus == "pending") {
            startRestaurantActivity(order)
        }
    }

    /**
     * Records the rejection and cancels the update's order without waiting for the result, because
     * the observer overrides no callbacks. If the user's current order is the guest order being
     * updated, it clears that order and restarts at Home: CLEAR_TASK together with NEW_TASK
     * discards the existing back stack.
     */
    open fun onRejectHostOrderUpdate(hostOrderUpdate: Invitation) {
        InvitationManager.rejectHostOrderUpdate(hostOrderUpdate)

        hostOrderUpdate.orderModel?.let {
            OrderManager.cancel(it, object : NetworkObserver<Unit>(false) {})
        }

        val currentOrder = OrderManager.currentOrder
        if (currentOrder != null && currentOrder.id ==  hostOrderUpdate.guestOrderId) {
            OrderManager.clearOrder()
            val intent = Intent(this, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    /**
     * Rejecting an invitation needs no local action here.
     */
    override fun onRejected(rejectedInvitation: Invitation) {
    }

    /**
     * When already on RestaurantActivity, this clears the order and finishes, so the reorder
     * screen replaces it instead of stacking a second restaurant screen.
     */
    private fun startRestaurantActivity(orderModel: OrderModel) {
        if (this is RestaurantActivity) { // in case user got invite from restaurant activity
            OrderManager.clearOrder()
            finish()
        }
        val intent = RestaurantActivity.createReorderIntent(this, orderModel)
        startActivity(intent)
    }

    /**
     * The host's new order is stored only when it belongs to the user's current guest order;
     * onCurrentOrderUpdate then lets the subclass refresh. If there is no match, only
     * InvitationManager is told.
     */
    private fun onAcceptHostOrderUpdate(invitation: Invitation) {
        InvitationManager.acceptHostOrderUpdate(invitation)
        val currentOrder = OrderManager.currentOrder
        invitation.orderModel?.let { update ->
            if (currentOrder != null && currentOrder.id == invitation.guestOrderId) {
                OrderManager.setOrder(update)
                onCurrentOrderUpdate()
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first. On API 17 and later a destroyed activity returns
     * early, because showing a dialog there would need a live window.
     */
    private fun showHostOrderUpdateAlertDialog(hostOrderUpdate: Invitation) {
        mHostOrderUpdateAlertDialog?.dismiss()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
            return
        }

        // Only "SCHEDULED" updates produce a dialog. pickupTime must be non-null for them,
        // otherwise the !! throws while the message is being formatted.
        if (hostOrderUpdate.type == "SCHEDULED" && !isFinishing) {
            val dlg = AlertDialog.Builder(this).apply {
                setCancelable(false)
                setTitle(R.string.title_host_changed_pickup_time)
                setMessage(getString(R.string.msg_host_changed_pickup_time,
                        DateTimeUtil.formatTime(hostOrderUpdate.pickupTime!!, Locale.getDefault())))
                // The negative slot carries the accept label and action, and the positive slot
                // carries the cancel label and the reject action.
                setNegativeButton(R.string.accept) { dialog, _ ->
                    dialog.dismiss()
                    onAcceptHostOrderUpdate(hostOrderUpdate)
                }
                setPositiveButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                    onRejectHostOrderUpdate(hostOrderUpdate)
                }
                // The solo-order choice is offered only when the user has no current order or the
                // current order is the guest order this update concerns.
                OrderManager.currentOrder.let { order ->
                    if (order == null || order.id == hostOrderUpdate.guestOrderId) {
                        setNeutralButton(R.string.submit_solo_order) { dialog, _ ->
                            dialog.dismiss()
                            onCreateSoloOrder(hostOrderUpdate)
                        }
                    }
                }
            }
            mHostOrderUpdateAlertDialog = dlg.show()
        }
    }

    /**
     * Runs in strict sequence: reject the update, cancel the guest order, and only after the
     * cancel succeeds create a new order at the same restaurant. If orderModel is null, only the
     * rejection is sent.
     */
    private fun onCreateSoloOrder(hostOrderUpdate: Invitation) {
        InvitationManager.rejectHostOrderUpdate(hostOrderUpdate)
        hostOrderUpdate.orderModel?.let { order ->
            OrderManager.cancel(order, object : NetworkObserver<Unit>(false) {
                override fun onSuccess(result: Unit) {
                    // Copies the user's own dishes from the cancelled order; a missing user or
                    // dish list yields an empty array, which creates an order with no dishes.
                    val dishes = hostOrderUpdate.orderModel!!.currentUser?.dishes?.toTypedArray()
                            ?: arrayOf<OrderDish>()
                    OrderManager.create(
                        hostOrderUpdate.orderModel!!.restaurantId,
                        dishes = dishes,
                        observer = object : NetworkObserver<OrderModel>(false) {
                            override fun onSuccess(response: OrderModel) {
                                onCreatedSoloOrder(response)
                            }
                        }
                    )
                }
            })
        }
    }

    /**
     * Posts a success toast through the bus, then builds a fresh task of Home, then the restaurant
     * reorder screen, then OrderSummary on top, so Back from the summary leads to the restaurant
     * and then Home.
     */
    open fun onCreatedSoloOrder(order: OrderModel) {
        BusProvider.bus.post(ToastMessageEvent(R.string.create_solo_success))
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val intentRest = RestaurantActivity.createReorderIntent(this, order)
        val intentSummary = Intent(this, OrderSummaryActivity::class.java).apply {
            putExtra("EXTRA_ORDER", order)
        }
        TaskStackBuilder.create(this).run {
            addNextIntent(intent)
            addNextIntent(intentRest)
            addNextIntent(intentSummary)
            startActivities()
        }
    }

    /**
     * Hook called after a host update has replaced the current order; the default does nothing.
     */
    open fun onCurrentOrderUpdate() {}

    /**
     * Saves the current version as skipped. shouldShowUpdateRecommendation then returns false
     * until Version.currentVersion rises above the saved value. Being an object, it holds no
     * activity reference.
     */
    private object SkipVersionClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            AppSession.Instance.prefs.version = Version.currentVersion
        }
    }

    /**
     * The failure text reaches the screen only while the bus listener is registered, which is
     * between onResume and onPause.
     */
    override fun onAcceptFailed(invitation: Invitation, message: String) {
        BusProvider.bus.post(ToastMessageEvent(message))
    }

    /**
     * ANDing with the flag's complement clears only the light-status-bar bit and keeps every other
     * visibility flag; it runs on API 23 and later only.
     */
    protected fun clearLightStatusBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
        }
    }

    /**
     * Hides the keyboard of the focused view before the default back handling can finish the
     * activity.
     */
    override fun onBackPressed() {
        KeyboardUtils.hideKeyboard(currentFocus)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The translucent status bar lets content draw under it. statusBarHeight gives the
        // inset in that case, or 0 when the system dimen is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setLightStatusBar()
        // Guests and SplashActivity skip the subscriptions. For everyone else a check is triggered
        // here even when the screen does not show invitations.
        if (!AppSession.Instance.isGuest && this !is SplashActivity) {
            InvitationManager.checkForNewInvitations()
            InvitationManager.subscribeCurrentInvitation(this, invitationObserver)
            InvitationManager.subscribeCurrentHostOrderUpdate(this, hostOrderUpdateObserver)
        }

        mNetworkStateReceiver = NetworkStateReceiver(this)
        // Handles the local order broadcasts. CONTACT_REMOVED and ORDER_CANCELED clear the order,
        // finish this screen and open Home. Invite actions re-poll only on screens that opted in,
        // and HOST_ORDER_UPDATE re-polls for any non-guest. The other registered actions, such as
        // ORDER_SENT, fall into the empty else branch.
        mOrderUpdateReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                when (NotificationAction.fromAction(intent.action)) {
                    NotificationAction.CONTACT_REMOVED,
                    NotificationAction.ORDER_CANCELED -> {
                        OrderManager.clearOrder()
                        val homeIntent = Intent(context, HomeActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        finish()
                        startActivity(homeIntent)
                    }
                    NotificationAction.INVITE_RECEIVED,
                    NotificationAction.INVITE_RESENT,
                    NotificationAction.INVITE_CANCELLED,
                    NotificationAction.INVITE_EXPIRED -> {
                        if (isReceivingOrderInvitations && !AppSession.Instance.isGuest) {
                            InvitationManager.checkForNewInvitations()
                        }
                    }
                    NotificationAction.HOST_ORDER_UPDATE -> {
                        if (!AppSession.Instance.isGuest)
                            InvitationManager.checkForNewInvitations()
                    }
                    else -> {
                    }
                }
            }
        }
        // ACTION_TIME_TICK arrives once a minute, so opted-in screens re-poll invitations about
        // every minute while started.
        mTimeTickBroadcastReceiver = object : TimeTickBroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                super.onReceive(context, intent)
                if ((isReceivingOrderInvitations || isReceivingHostOrderUpdate) && !AppSession.Instance.isGuest) {
                    InvitationManager.checkForNewInvitations()
                }
            }
        }
        // When the system language changes, a logged-in user's profile language is updated if it
        // is unset or differs.
        mLocaleChangedReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                if (AppSession.Instance.isLoggedIn) {
                    val lang = systemLanguage
                    if (AppSession.Instance.user.language == null || AppSession.Instance.user.language != lang) {
                        setPreferredLanguage(lang)
                    }
                }
            }
        }

        initLocationClient()
    }

    /** Sets up the location client that startLocationUpdates starts. */
    protected fun initLocationClient() {
        locationClient?.onDestroy()
        locationClient = AMapLocationClient(applicationContext)
        locationOption = getDefaultOption()
        locationClient?.setLocationOption(locationOption)
        locationClient?.setLocationListener(this)
    }

    /**
     * Unsubscribes from InvitationManager and releases the location client; locationOption is
     * nulled too, so a later resetOption does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        InvitationManager.unsubscribe(this)
        KeyboardUtils.hideKeyboard(currentFocus)
        locationClient?.let {
            it.onDestroy()
            locationClient = null
            locationOption = null
        }
    }

    /**
     * The toolbar's home or up arrow behaves exactly like the back button, including hiding the
     * keyboard.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { // app icon in action bar clicked
            onBackPressed()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The bus listener stops here, so toasts posted while the screen is paused are not shown by
     * this activity.
     */
    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(currentFocus)
        stopBusListener()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Hides the keyboard when a view with id R.id.list is touched; returning false lets the
        // list still handle the touch, for example to scroll.
        findViewById<View>(R.id.list)?.setOnTouchListener { _, _ ->
            KeyboardUtils.hideKeyboard(currentFocus)
            false
        }
    }

    /**
     * Request code 10 is the only case handled: if the first requested permission was granted,
     * location updates start. An empty result array, which can happen on a cancelled request, is
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            10 -> {
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the connection state in case connectivity changed while the screen was not in
        // the foreground.
        mNetworkStateReceiver.updateConnectedStatus(this)
        startBusListener()
        if ((isReceivingOrderInvitations || isReceivingHostOrderUpdate) && !AppSession.Instance.isGuest) {
            InvitationManager.checkForNewInvitations()
        }

        // The profile sync below compares against systemLanguage, which is read from this
        // activity's resources after LocaleUtil.setLocale has run.
        LocaleUtil.setLocale(this, "zh")
        if (AppSession.Instance.isLoggedIn) {
            val lang = systemLanguage
            if (AppSession.Instance.user.language == null || AppSession.Instance.user.language != lang) {
                setPreferredLanguage(lang)
            }
        }
    }

    /**
     * Stores the new language locally only after the server accepts it. On failure the mismatch
     * remains, so the update is retried on the next resume or locale broadcast. The timeout is 10
     * units of Timeouts.timeUnit.
     */
    private fun setPreferredLanguage(language: String) {
        if (AppSession.Instance.isLoggedIn) {
            val service = UserService.Factory.create()
            val request = UpdateProfileRequest(language = language)
            service.updateProfile(request)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetworkObserver<LoginResponse>(true, this@BaseActivity) {
                        override fun onSuccess(response: LoginResponse) {
                            AppSession.Instance.user.language = language
                        }
                    })
        }
    }

    /**
     * Language code of systemLocale, which reads the same configuration as the public locale
     * property.
     */
    private val systemLanguage: String get() = systemLocale.language
    private val systemLocale: Locale
        get() {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                resources.configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION")
                resources.configuration.locale
            }
        }

    override fun onStart() {
        super.onStart()
        // A network check runs at most once per day window. Otherwise the cached appVersion alone
        // decides whether to show the recommendation.
        if (shouldCheckVersion()) {
            checkVersionNumber()
        } else if (shouldShowUpdateRecommendation()) {
            showUpdateRecommendation()
        }
        // Collects every notification action that mOrderUpdateReceiver should receive, starting
        // from INVITE_RECEIVED and adding the rest one by one.
        val filter = NotificationAction.INVITE_RECEIVED.toIntentFilter()
        filter.addNotificationAction(NotificationAction.INVITE_RESENT)
        filter.addNotificationAction(NotificationAction.INVITE_CANCELLED)
        filter.addNotificationAction(NotificationAction.INVITE_EXPIRED)
        filter.addNotificationAction(NotificationAction.HOST_ORDER_UPDATE)
        filter.addNotificationAction(NotificationAction.CONTACT_REMOVED)
        filter.addNotificationAction(NotificationAction.ORDER_CANCELED)
        filter.addNotificationAction(NotificationAction.ORDER_SENT)
        filter.addNotificationAction(NotificationAction.ORDER_ACCEPTED)
        filter.addNotificationAction(NotificationAction.ORDER_REMOVED)
        filter.addNotificationAction(NotificationAction.ORDER_COMPLETED)
        filter.addNotificationAction(NotificationAction.ORDER_REJECTED)
        filter.addNotificationAction(NotificationAction.ORDER_UPDATED)
        filter.addNotificationAction(NotificationAction.ROUND_ABOUT_TO_SEND)
        mNetworkStateReceiver.addListener(this)
        // Network, time tick and locale changes arrive as system broadcasts, while order updates
        // come only through LocalBroadcastManager.
        registerReceiver(mNetworkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(mOrderUpdateReceiver, filter)
        registerReceiver(mTimeTickBroadcastReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        registerReceiver(mLocaleChangedReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }

    /**
     * Mirrors onStart one for one; unregistering a receiver that was never registered would throw,
     * so the two lists must stay identical.
     */
    override fun onStop() {
        super.onStop()
        mNetworkStateReceiver.removeListener(this)
        unregisterReceiver(mNetworkStateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderUpdateReceiver)
        unregisterReceiver(mTimeTickBroadcastReceiver)
        unregisterReceiver(mLocaleChangedReceiver)
    }

    /**
     * Writes into the custom toolbar TextView. setToolbar or setHomeActionBar must run first;
     * otherwise the safe call skips the text.
     */
    override fun setTitle(title: CharSequence) {
        assert(titleTextView != null)
        titleTextView?.text = title
    }

    /**
     * Sets the light-status-bar bit and a white status bar on API 23 and later;
     * clearLightStatusBar undoes only the bit, not the color.
     */
    protected fun setLightStatusBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        }
    }

    /**
     * Uses the cached version from the last check and returns false when no version has been
     * fetched yet.
     */
    protected fun shouldShowVersionLock(): Boolean {
        val appVersion = AppSession.Instance.prefs.appVersion
        return appVersion != null && appVersion.isBelowRequired
    }

    /**
     * Leaves a showing dialog alone when InvitationManager considers it the same invitation. Any
     * other dialog is dismissed and replaced by one for the new invitation.
     */
    private fun showNextInvitation(invitation: Invitation) {
        mInvitationAlertDialog?.run {
            if (isShowing && InvitationManager.isSameInvitations(invitation, this.invitation)) {
                return
            }
        }
        mInvitationAlertDialog?.dismiss()
        mInvitationAlertDialog = null

        mInvitationAlertDialog = InvitationAlertDialog(this, invitation, this)
        mInvitationAlertDialog?.show()
    }

    /**
     * Caches the fetched AppVersion in prefs, then either locks the app when it is below the
     * required version or recommends an update when it is below the recommended one and the user
     * has not skipped it.
     */
    private fun checkVersionNumber() {
        val service = AppService.Factory.create()
        service.getVersion()
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<VersionResponse>(true, this@BaseActivity) {

                    override fun onSuccess(response: VersionResponse) {
                        super.onSuccess(response)
                        val appVersion = AppVersion(response)
                        AppSession.Instance.prefs.appVersion = appVersion
                        if (appVersion.isBelowRequired) {
                            startVersionLockActivity()
                        } else if (appVersion.isBelowRecommend && shouldShowUpdateRecommendation()) {
                            showUpdateRecommendation()
                        }
                    }
                })
    }

    /**
     * Finishes this screen after starting the lock screen, so Back cannot return to it.
     */
    protected fun startVersionLockActivity() {
        VersionLockActivity.start(this)
        finish()
    }

    private fun shouldCheckVersion(): Boolean {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A stored last check of 0 or anything
        // older than a day returns true.
        return AppSession.Instance.prefs.lastVersionCheck < Date().time - 24 * 60 * 60 * 1000
    }

    /**
     * Any class whose simple name contains "Splash" is excluded. Otherwise it returns true only
     * for a cached version below the recommendation whose skipped version is unset or lower than
     * the current one; a skipped value equal to the current version gives false.
     */
    private fun shouldShowUpdateRecommendation(): Boolean {
        val clazz = javaClass.simpleName
        if (clazz.contains("Splash")) { // don't prompt on Splash screen
            return false
        }

        val versionSkipped = AppSession.Instance.prefs.version
        val appVersion = AppSession.Instance.prefs.appVersion
        return appVersion != null && appVersion.isBelowRecommend && (versionSkipped == null || versionSkipped < Version.currentVersion)
    }

    private fun showUpdateRecommendation() {
        // Skips the dialog for a finishing activity, or for a destroyed one on API 17 and later.
        if (isFinishing || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
            return
        }
        val dlg = AlertDialog.Builder(this).apply {
            setTitle(R.string.update)
            setMessage(getString(R.string.update_recommendation_message))
            // The update button opens the store page through a market URI, and the negative button
            // records the skip.
            setPositiveButton(R.string.update) { dialog, _ ->
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=com.dordario.clickdishes")
                }
                startActivity(intent)
                dialog.dismiss()
            }
            setNegativeButton(R.string.dont_show_again, SkipVersionClickListener)
        }
        dlg.show()
    }

    /**
     * Looks up the platform's status_bar_height dimen by name and returns 0 when the id resolves
     * to 0.
     */
    protected val statusBarHeight: Int get() {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun startBusListener() {
        // A new anonymous subscriber is built on each resume. Otto finds its @Subscribe methods by
        // parameter type, so MessageEvent and ToastMessageEvent both become branded toasts.
        busEventListener = object {

            @Subscribe
            fun onNetworkErrorEvent(event: MessageEvent) {
                SmartBrandedToast.showBrandedToast(this@BaseActivity, event.message)
            }

            @Subscribe
            fun onUIMessageEvent(event: ToastMessageEvent) {
                SmartBrandedToast.showBrandedToast(this@BaseActivity, event.message)
            }
        }
        BusProvider.bus.register(busEventListener!!)
    }

    private fun stopBusListener() {
        // Unregisters the object from startBusListener; the !! depends on onResume having run
        // before onPause.
        BusProvider.bus.unregister(busEventListener!!)
    }

    override fun showProgress() {
        // The content frame holds the activity layout, and the progress layout is inflated into it
        // so that it appears as the frame's last child.
        val parentView = findViewById<View>(android.R.id.content) as FrameLayout
        // pdView being non-null marks the overlay as attached, so repeated calls add nothing until
        // hideProgress clears it.
        if (pdView == null) {
            pdView = View.inflate(this, R.layout.progress_dialog, parentView)
            pdView!!.isSoundEffectsEnabled = false
        }
    }

    override fun hideProgress() {
        val parentView = findViewById<View>(android.R.id.content) as FrameLayout
        if (pdView != null) {
            // Removes the last child of the content frame, not pdView itself. This relies on
            // nothing being added to android.R.id.content after showProgress.
            parentView.removeViewAt(parentView.childCount - 1)
            pdView = null
        }
    }

    /**
     * Must run after setContentView, because it looks up R.id.toolbar. The optional drawable
     * resource replaces the default up arrow.
     */
    fun setHomeActionBar(title: String? = null, homeUpIndicator: Int? = null) {
        setToolbar(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        if (homeUpIndicator != null) {
            supportActionBar?.setHomeAsUpIndicator(AppCompatResources.getDrawable(this, homeUpIndicator))
        }
    }

    private fun setToolbar(title: String?) {
        // The layout must contain R.id.toolbar; a missing view makes the non-null cast throw.
        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        if (titleTextView == null) {
            titleTextView = findViewById<TextView>(R.id.toolbar_title)
        }
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        if (title != null) {
            setTitle(title)
        }
    }

    /**
     * A tag saved in the instance state wins over the one in the launch intent.
     */
    protected fun getBranchPageTag(savedInstanceState: Bundle?, intent: Intent): String? {
        val tag = getBranchPageTag(savedInstanceState)
        return tag ?: getBranchPageTag(intent)
    }

    protected fun getBranchParams(savedInstanceState: Bundle?, intent: Intent): JSONObject? {
        val pageTag = getBranchPageTag(savedInstanceState, intent)
        // Params come from saved state whenever that bundle exists, even when the tag came from
        // the intent. JSON is parsed only when both values are present, and malformed text makes
        // JSONObject throw.
        val branchParams: String? = if (savedInstanceState != null) {
            savedInstanceState.getString("branchParams")
        } else {
            intent.getStringExtra("branchParams")
        }
        return if (pageTag != null && branchParams != null) {
            JSONObject(branchParams)
        } else {
            null
        }
    }

    protected fun getBranchPageTag(savedInstanceState: Bundle?): String? {
        return savedInstanceState?.getString("pageTag")
    }

    protected fun getBranchPageTag(intent: Intent): String? {
        return intent.getStringExtra("pageTag")
    }

    /**
     * Intent-only variant: it returns null unless the intent carries both "pageTag" and
     * "branchParams".
     */
    protected fun getBranchParams(intent: Intent): JSONObject? {
        val pageTag = getBranchPageTag(intent)
        val branchParams: String? = intent.getStringExtra("branchParams")
        return if (pageTag != null && branchParams != null) {
            JSONObject(branchParams)
        } else {
            null
        }
    }

    /**
     * Defaults to non-direct navigation, which rebuilds the task with Home underneath the target.
     */
    protected open fun branchNavigate(tag: String, params: JSONObject): Boolean {
        return branchNavigate(tag, params, false)
    }

    @Throws(IllegalArgumentException::class)
    protected fun branchNavigate(tag: String, params: JSONObject, directNavigation: Boolean): Boolean {
        NavigationUtil.prepareNavigation(this)
        val target = PageActivityMap.getPage(tag)
                ?: throw IllegalArgumentException("Invalid Branch navigation tag: $tag")
        if (target.mIsLoginRequired && !AppSession.Instance.isLoggedIn) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("pageTag", tag)
            intent.putExtra("branchParams", params.toString())
            startActivity(intent)
            finish()
            return true
        }
        // Compares classes, so a deep link to the screen already shown is left for the caller to
        // handle in place.
        if (javaClass == target.javaClass) {
            return false
        }
        if (HomeActivity::class.java == target.javaClass) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("pageTag", tag)
            intent.putExtra("branchParams", params.toString())
            startActivity(intent)
            finish()
            return true
        }
        // Without direct navigation this screen finishes and a new task of Home then target is
        // built. With direct navigation the target opens above this screen, which stays.
        if (!directNavigation) {
            // put the home screen below the target page
            val homeIntent = Intent(this, HomeActivity::class.java)
            homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            val targetIntent = Intent(this, target.javaClass)
            targetIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            targetIntent.putExtra("pageTag", tag)
            targetIntent.putExtra("branchParams", params.toString())
            TaskStackBuilder.create(this).run {
                addNextIntent(homeIntent)
                addNextIntent(targetIntent)
                startActivities()
            }
            finish()
        } else {
            val intent = Intent(this, target.javaClass)
            intent.putExtra("pageTag", tag)
            intent.putExtra("branchParams", params.toString())
            startActivity(intent)
        }
        return true
    }

    /**
     * resetOption switches the shared option to a single GPS-first fix, so after this call the
     * client delivers one location instead of the continuous 2-second updates set by
     * getDefaultOption.
     */
    protected fun startLocationUpdates() {
        resetOption()
        locationClient?.setLocationOption(locationOption)
        locationClient?.startLocation()
    }

    protected fun stopLocationUpdates() {
        // The !! throws if called after onDestroy has nulled the client.
        locationClient!!.stopLocation()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // A null result shows a generic toast and stops. A nonzero errorCode shows errorInfo but
        // still forwards the location to LocationManager.
        if (location == null) {
            val errorText = getString(R.string.location_unable_to_determine)
            SmartBrandedToast.showBrandedToast(this, errorText)
            return
        } else if (location.errorCode != 0) {
            val errorText = location.errorInfo
            SmartBrandedToast.showBrandedToast(this, errorText)
        }
        LocationManager.onLocationChanged(location)
    }

    /**
     * No-op defaults, so subclasses override only the network events they react to.
     */
    override fun networkAvailable() {}

    override fun networkUnavailable() {}

    private fun getDefaultOption(): AMapLocationClientOption {
        // Continuous high-accuracy updates every 2000 ms with a 30000 ms network timeout and
        // reverse-geocoded addresses. setLocationProtocol is a static setter, so it affects every
        // client.
        val mOption = AMapLocationClientOption()
        mOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy//可选，设置定位模式
        mOption.isGpsFirst = false//可选，设置是否gps优先
        mOption.httpTimeOut = 30000//可选，设置网络请求超时时间
        mOption.interval = 2000//可选，设置定位间隔
        mOption.isNeedAddress = true//可选，设置是否返回逆地理地址信息
        mOption.isOnceLocation = false//可选，设置是否单次定位
        mOption.isOnceLocationLatest = false//可选，设置是否等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP)//可选， 设置网络请求的协议
        mOption.isSensorEnable = false//可选，设置是否使用传感器
        mOption.isWifiScan = true
        mOption.isLocationCacheEnable = true
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT)
        return mOption
    }

    private fun resetOption() {
        // Does nothing when locationOption is null. The changes persist on the shared option; only
        // initLocationClient restores the defaults.
        locationOption?.let {
            it.isNeedAddress = true
            it.isGpsFirst = true
            it.isLocationCacheEnable = true //可选，设置是否使用缓存定位
            it.isOnceLocation = true
            it.isOnceLocationLatest = true
            it.isSensorEnable = true
            it.interval = 2000//可选，设置定位间隔
            it.httpTimeOut = 30000//可选，设置网络请求超时时间
        }
    }

}
