/*
 * Shows one restaurant's menu as category tabs and keeps the user's current order, held in
 * OrderManager, in step with it. onCreate takes the restaurant from saved state, link params or
 * intent extras, clears or cancels drafts for other restaurants, and then loads full details,
 * which replace the placeholder restaurant and rebuild the tabs. Dish taps arrive as bus events
 * and either add the dish at once or open the dish screen. Invites, dish results and order
 * broadcasts all end in updateOrderSummary, which redraws the bottom bar and may start the expiry
 * countdown. The bus is registered only between onResume and onPause, and the broadcast receiver
 * only between onStart and onStop.
 */
package com.dordario.clickdishes.ui.restaurants.details

import android.animation.ArgbEvaluator
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import app.bitmaps.IntentBitmapUtils
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.data.LocationManager
import app.data.OrderManager
import app.data.RestaurantManager
import app.events.BusProvider
import app.events.DishItemEvent
import app.events.OrderDishEvent
import app.events.ToastMessageEvent
import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.network.service.RestaurantService
import com.dordario.clickdishes.notification.NotificationAction
import com.dordario.clickdishes.ui.friends.InviteFriendsActivity
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.orders.OrderSummaryActivity
import com.dordario.clickdishes.ui.restaurants.RestaurantInfoActivity
import com.dordario.clickdishes.ui.restaurants.dialogs.ShareLinkDialog
import com.dordario.clickdishes.ui.restaurants.dish.DishDetailsActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.LoginDialog
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import app.util.DateTimeUtil
import app.util.FirebaseLoggingUtil
import app.util.SmartBrandedToast
import app.util.SpanTextUtil
import com.clickdishescn.clickdishes.R
import com.google.android.material.appbar.AppBarLayout

import com.squareup.otto.Subscribe

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_restaurant_menu.*

import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Locale

class RestaurantActivity : BaseActivity(), ShowsNetworkError {
    /**
     * Null until onCreate sets it. It starts as a placeholder built from an id, and maybe a name
     * and an open flag, and is replaced by the full object once loadRestaurantDetails succeeds.
     */
    private var restaurant: Restaurant? = null
    /**
     * True when the restaurant is closed. It hides the invite button, shows the closed badge, and
     * is passed to the category adapter and the dish screen.
     */
    private var isPreviewMode = false
    /**
     * Non-null only while an expiry countdown runs; startExpiryCountDown checks it so that a
     * second timer never starts.
     */
    private var gngCountDown: CountDownTimer? = null
    private var adapter: DishCategoryPagerAdapter? = null
    /**
     * Set in onCreateOptionsMenu; until then, animateMenu tints only the back arrow.
     */
    private var menu : Menu ? = null
    /**
     * Lets the busy popup or the address popup appear at most once per activity instance; it is
     * not saved in instance state.
     */
    private  var showPopupFlag :Boolean = false
    /**
     * True from the moment the host-unavailable dialog is requested until that dialog is
     * dismissed, so repeated order updates don't stack dialogs.
     */
    private var isHostUnavailableDialogShow = false
    /**
     * Set from the intent's EXTRA_IS_REORDER; it suppresses the busy and address popups.
     */
    private var isReorder = false


    // Fades the header content while the app bar collapses.
    private fun addOnOffsetChangedListener() {
        app_bar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val min = (appBarLayout.measuredHeight - toolbar.measuredHeight - statusBarHeight - tab_layout.measuredHeight).toFloat()
            // verticalOffset runs from 0 when expanded down to -min when collapsed, so ratio falls
            // from 1 to 0; for example, min 400 and offset -100 give 0.75.
            val ratio = (min + verticalOffset) / min
            image.alpha = ratio
            toolbar_title.alpha = ratio
            animateInvite(ratio)
            animateMenu(ratio)
        })
    }


    /**
     * When the new solo order has the same id as the held one, it replaces it and the screen
     * refreshes; any other order goes to BaseActivity's handling.
     */
    override fun onCreatedSoloOrder(order: OrderModel) {
        val current = OrderManager.getOrder()
        if (current != null && current.id == order.id) {
            OrderManager.setOrder(order)
            updateOrderSummary()
            updateInviteIcon()
        } else {
            super.onCreatedSoloOrder(order)
        }
    }

    override val isReceivingHostOrderUpdate: Boolean
        get() = true

    private fun cancelOrder() {
        // Success and a 404 both clear the local order and return home, since a 404 is taken to
        // mean the order is already gone; other failures keep the user on this screen.
        OrderManager.cancel(observer = object : NetworkObserver<Unit>(true, this@RestaurantActivity) {
            override fun onSuccess(result: Unit) {
                OrderManager.clearOrder()
                startHomeActivity()
            }

            override fun onFailure(statusCode: Int) {
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    OrderManager.clearOrder()
                    startHomeActivity()
                }
            }

            // Suppresses the error message for a 404, because onFailure handles that case without
            // a message.
            override fun showMessage(statusCode: Int, message: String) {
                if (statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    super.showMessage(statusCode, message)
                }
            }
        })
    }

    private fun createOrder() {
        // Called from the host-unavailable dialog to turn the current order into a solo order;
        // onComplete redraws the bottom bar and the invite button.
        OrderManager.convertToSoloOrder(observer = object : NetworkObserver<OrderModel>(true, this@RestaurantActivity) {
            override fun onComplete() {
                updateOrderSummary()
                updateInviteIcon()
            }
        })
    }

    private fun loadRestaurantDetails() {
        // Does nothing when restaurant is null, so onCreate must set at least a placeholder first;
        // the current location, when known, is sent along with the id.
        val service = RestaurantService.Factory.create()
        val coordinates = AppSession.locationManager.location
        if (restaurant != null) {
            service.getRestaurantDetails(restaurant!!.id, longitude = coordinates?.longitude, latitude = coordinates?.latitude)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetworkObserver<Restaurant>(true, progressBarView = progress_bar) {
                        override fun onSuccess(restaurant: Restaurant) {
                            hideNetworkError()
                            onFetchedRestaurantDetails(restaurant)
                            // isPreviewMode must be updated before setRestaurant, because
                            // displayRestaurant and setPagerAdapter read it for the closed badge
                            // and the category adapter.
                            this@RestaurantActivity.isPreviewMode = !restaurant.isOpen
                            setRestaurant(restaurant)
                            updateInviteIcon()
                        }

                        override fun onFailure(statusCode: Int) {
                            hideNetworkError()
                            // A 404 leaves for the home screen; other HTTP failures keep the
                            // placeholder data on screen.
                            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                startHomeActivity()
                            }
                        }

                        override fun onNetworkFailure(message: String) {
                            // Connection failures swap the pager for the retry view, and its
                            // pull-to-refresh calls this method again.
                            showNetworkError { loadRestaurantDetails() }
                        }
                    })

        }
    }

    private fun markAsReorder() {
        isReorder = true
    }

    /**
     * Redraws the bottom summary bar from OrderManager's order; it runs after order changes, on
     * each order broadcast and in onStart.
     */
    private fun updateOrderSummary() {
        val order = OrderManager.getOrder()
        if (order == null) {
            // With no order, the bar is hidden and no countdown starts.
            details.visibility = View.GONE
            return
        }

        if (order.isHostUnavailable) {
            // This can run on every update; the flag in showHostUnavailableDialog keeps it to one
            // dialog at a time.
            showHostUnavailableDialog()
        }
        details.visibility = View.VISIBLE
        val currentUser = order.currentUser
        // Quantity, subtotal and countdown need the current user's part of the order; without it,
        // the bar is shown but keeps its previous values.
        if (currentUser != null) {
            quantity.setText(currentUser.quantityCount.toString())
            total_price.setText(currentUser.getFormattedSubtotal(order.currency))
            startExpiryCountDown(order)
        }
    }
    private fun showHostUnavailableDialog() {
        if (!isHostUnavailableDialogShow) {
            // isDestroyed exists only from API 17, so older devices check isFinishing alone; no
            // dialog is shown on a finishing or destroyed activity.
            if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                dialog.setTitle(R.string.app_name)
                        .setIcon(R.drawable.ic_logo)
                        .setCancelable(false)
                        .setMessage(R.string.host_order_unavailable)
                        .setPositiveButton(R.string.submit_solo_order) { _, _ -> createOrder() }
                        .setNegativeButton(R.string.cancel_order) { _, _ -> cancelOrder() }
                        .setOnDismissListener { isHostUnavailableDialogShow = false }
                val alertDialog = dialog.create()
                alertDialog.show()
            }
            isHostUnavailableDialogShow = true
        }
    }
    private fun showInviteDialog() {
        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.dialog_invite_friends_title).setItems(arrayOf<String>(getString(R.string.dialog_invite_friends_share_link),
                    getString(R.string.dialog_invite_friends_select_friends))) { dialog, which ->
                when (which) {
                    0 -> shareLink() // "Share link"
                    1 -> startInviteFriendsActivity()
                    else -> throw RuntimeException("Invalid invitation option")
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }
    private fun showLeaveOrderDialog() {
        val order = OrderManager.getOrder()
        if (order != null) {
            // A host is told the order will be discarded, and a non-host that they will leave it;
            // either way, confirming calls cancelOrder.
            val message = if (order.isHost) getString(R.string.discard_order) else getString(R.string.leave_order)
            if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.are_you_sure).setMessage(message).
                        setPositiveButton(R.string.delete_order) { _, _ -> cancelOrder() }
                        .setNegativeButton(R.string.dismiss, null).show()
            }
        }
    }
    private fun shareLink() {

        // Pickup time is formatted for the default locale, and a missing or blank time is passed
        // as an empty string; restaurant must be non-null here.
        val order = OrderManager.getOrder()
        val pickupTime = order?.pickupTime
        var formattedTime = ""
        if (pickupTime != null && !pickupTime.isBlank()) {
            formattedTime = DateTimeUtil.formatTime(pickupTime, Locale.getDefault())
        }
        ShareLinkDialog(this, restaurant!!.id, restaurant?.name ?: "",
                formattedTime).show()
    }

    private fun startHomeActivity() {
        // CLEAR_TOP with NEW_TASK brings an existing home screen forward and closes the activities
        // above it; finish also removes this screen.
        val intent = Intent(this, HomeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun startInformationActivity() {
        val intent = Intent(this, RestaurantInfoActivity::class.java)
        intent.putExtra("EXTRA_RESTAURANT", restaurant)
        startActivity(intent)
    }

    private fun startInviteFriendsActivity() {
        val intent = Intent(this, InviteFriendsActivity::class.java)
        val order = OrderManager.getOrder()
        // The order id is null when no order exists yet; the result returns to onActivityResult
        // under request code 257, where sendInvites creates an order if needed.
        intent.putExtra("EXTRA_ORDER_ID", order?.id)
        startActivityForResult(intent, 257)
    }

    private fun startSummaryActivity() {
        val intent = Intent(this, OrderSummaryActivity::class.java)
        intent.putExtra("EXTRA_RESTAURANT", restaurant)
        startActivity(intent)
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    private fun updateDraftOrders() {
        // Before the network call, a held order for a different restaurant is cleared, and any
        // held order is cleared when restaurant is null.
        if (OrderManager.getOrder() != null) {
            val order = OrderManager.getOrder()
            val orderRestaurantId = order!!.restaurantId
            if (restaurant == null || orderRestaurantId != restaurant!!.id) {
                OrderManager.clearOrder()
            }
        }
        // Guests, and sessions where AppSession.hasRestaurant() is false, skip the server sync.
        if (!AppSession.hasRestaurant() || AppSession.isGuest) {
            return
        }
        val customerId = AppSession.user.id
        val service = OrderService.Factory.create()
        service.getCurrentOrders(customerId, 1)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ArrayList<OrderModel>>(false, showMessageOnFailure = false, showMessageOnNetworkError = false) {
                    override fun onSuccess(orders: ArrayList<OrderModel>) {
                        // Keeps a single draft for this restaurant and cancels every other draft.
                        var selectedDraft = OrderManager.getOrder()
                        val restaurantId = selectedDraft?.restaurantId
                        // A held draft for another restaurant doesn't count as the selected draft.
                        if (restaurantId != restaurant?.id)
                            selectedDraft = null
                        // Example for restaurant 5 holding draft A: the drafts A(5), B(5) and C(7)
                        // keep A and cancel B and C; with nothing held, A is picked as the first
                        // match and B and C are still cancelled. Non-draft orders are never
                        // cancelled.
                        for (order in orders) {
                            var remove = false
                            if (order.isDraft) {
                                if (selectedDraft == null) {
                                    val orderRestaurantId = order.restaurantId
                                    if (restaurant != null && orderRestaurantId == restaurant!!.id) {
                                        selectedDraft = order
                                    } else {
                                        remove = true
                                    }
                                } else if (selectedDraft.id != order.id) {
                                    remove = true
                                }
                            }
                            if (remove)
                                OrderManager.cancel(order, DraftOrderObserver(false, false))
                        }
                        // Stores the chosen draft, which is null when none matched, then redraws
                        // the bar.
                        OrderManager.setOrder(selectedDraft)
                        updateOrderSummary()
                    }
                })


    }


    private fun updateInviteIcon() {
        // Hidden in preview mode or when OrderManager reports a guest; this is re-checked after
        // details load, after solo conversion and on each resume.
        if (isPreviewMode || OrderManager.isGuest()) {
            invite.visibility = View.GONE
        } else {
            invite.visibility = View.VISIBLE
        }
    }

    private fun animateInvite(ratio: Float) {
        // ArgbEvaluator returns the start color at fraction 0 and the end color at 1, so the
        // button is white while expanded and colorPrimary once collapsed.
        val initialValue = ContextCompat.getColor(this, R.color.colorPrimary)
        val targetValue = Color.WHITE
        val value = ArgbEvaluator().evaluate(ratio, initialValue, targetValue) as Int
        invite.background.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
        invite.setTextColor(value)
    }

    private fun animateMenu(ratio: Float) {
        // The back arrow and info icon turn black when collapsed and white when expanded.
        val initialValue = Color.BLACK
        val targetValue = Color.WHITE
        val value = ArgbEvaluator().evaluate(ratio, initialValue, targetValue) as Int
        // A fresh back drawable is built on every offset change and set as the up indicator.
        val backIcon = VectorDrawableCompat.create(this.resources, R.drawable.ic_back_black, null)
        backIcon?.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(backIcon)
        if (menu != null) {
            // If the menu has no info item, the method stops here.
            val infoItem = menu!!.findItem(R.id.action_info)
                    ?: return
            val icon = infoItem.icon
            icon?.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun setRestaurant(restaurant: Restaurant?) {
        // Also publishes the restaurant through RestaurantManager, which onDestroy clears; a null
        // restaurant only clears the fields and leaves the views unchanged.
        this.restaurant = restaurant
        RestaurantManager.restaurant = this.restaurant
        restaurant?.let { displayRestaurant(restaurant) }
        restaurant?.let { setPagerAdapter(restaurant) }
    }

    private fun setPagerAdapter(restaurant: Restaurant) {
        val categories = restaurant.categories
        // Without categories, the tabs are hidden and any earlier adapter stays on the pager.
        if (categories == null) {
            tab_layout.visibility = View.GONE
            return
        }
        // A new adapter is built on each call, so a details reload replaces the tabs built for the
        // placeholder.
        adapter = DishCategoryPagerAdapter(this.supportFragmentManager, categories, isPreviewMode)
        pager.adapter = adapter
        tab_layout.setupWithViewPager(pager)
        tab_layout.visibility = View.VISIBLE
    }

    private fun displayRestaurant(restaurant: Restaurant) {
        // The title is set even on a destroyed activity; the image load and the closed badge are
        // skipped in that case.
        toolbar_title.text = restaurant.name ?: ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
            return
        }
        com.bumptech.glide.Glide.with(this)
                .load(restaurant.getImageUrl(this))
                .apply(com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.card_background_gradient).centerCrop())
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(image)
        closed.visibility = if (isPreviewMode) View.VISIBLE else View.GONE
    }

    // Shows a one-time notice for busy restaurants or restaurants with several locations, then the estimation time.
    private fun onFetchedRestaurantDetails(restaurant: Restaurant) {
        // Reorders and closed restaurants get no popup. A busy restaurant gets the busy notice;
        // otherwise, a chain store or food truck gets an address notice with the name and address
        // in bold. Both notices share showPopupFlag, so a reload shows neither again.
        if (!isReorder && restaurant.isOpen && restaurant.isBusy) {
            if (!showPopupFlag) {
                showPopupFlag = true
                if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                    androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setTitle(R.string.restaurant_is_busy_dialog_title)
                            .setMessage(R.string.restaurant_is_busy_dialog_content)
                            .setPositiveButton(R.string.got_it, BusyDialogDismissListener)
                            .show()
                }
            }
        } else if (!isReorder && restaurant.isOpen && (restaurant.isChainStore || restaurant.isFoodTruck) && !showPopupFlag) {
            showPopupFlag = true
            val address = restaurant.address.formatLocation(restaurant)
            // When a restaurant is both a chain store and a food truck, the food-truck text wins
            // because isFoodTruck is checked first.
            val message = getString(
                    if (restaurant.isFoodTruck) R.string.food_truck_address_popup_content
                    else R.string.restaurant_multiple_address_popup_content,
                    restaurant.name, address)
            if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
                androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.location_confirm_title)
                        .setMessage(SpanTextUtil.setTextBold(message, restaurant.name!!, address))
                        .setPositiveButton(R.string.got_it, AddressDialogDismissListener)
                        .show()
            }
        }
        val estimationTimeText = Restaurant.getEstimationTimeText(this, restaurant.estimation)
        // The estimation line shows only for an open restaurant with non-blank text.
        if (!estimationTimeText.isBlank() && restaurant.isOpen) {
            estimations.visibility = View.VISIBLE
            estimations.text = estimationTimeText
        } else {
            estimations.visibility = View.GONE
        }
    }

    private fun addItem(dish: OrderDish) {
        // Used for dishes that need no detail screen; without a restaurant, nothing is sent. On
        // success, the bar is redrawn and an OrderDishEvent is posted.
        restaurant?.let {
            OrderManager.add(this, it, dish, object : NetworkObserver<OrderModel>(true, progressBarView = progress_bar) {
                override fun onSuccess(result: OrderModel) {
                    updateOrderSummary()
                    BusProvider.bus.post(OrderDishEvent(dish))
                    AnalyticsTracker.trackDishSelected(dish, false)
                }
            })
        }
    }

    private fun sendInvites(friends: List<Friend>) {
        // An empty selection sends nothing. With no current order, one is created first and the
        // method calls itself again, so the invites go out on that pass against whatever
        // OrderManager then holds.
        if (friends.isEmpty())
            return
        val customerId = AppSession.user.id
        val order = OrderManager.getOrder()
        if (order == null) {
            OrderManager.create(restaurant!!.id, false, null, null, object : NetworkObserver<OrderModel>(true, this@RestaurantActivity) {
                override fun onSuccess(result: OrderModel) {
                    sendInvites(friends)
                }
            })
            return
        }
        val orderId = order.id
        val service = OrderService.Factory.create()
        val payload = InviteFriendsRequest(friends)
        // On success, the number of invited friends is tracked and a branded toast confirms that
        // the invitations were sent.
        service.orderInviteFriends(customerId, orderId, payload)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ArrayList<Unit>>(true, this@RestaurantActivity) {
                    override fun onSuccess(result: ArrayList<Unit>) {
                        AnalyticsTracker.trackSelection(friends.size)
                        SmartBrandedToast.showBrandedToast(this@RestaurantActivity, getString(R.string.adapter_add_guest_invitations_sent))
                    }
                })
    }

    private fun joinExistingOrder(joinToken: String) {
        // Joins another user's order with the token from the intent; it runs only when restaurant
        // is set, as the last step of onCreate.
        restaurant?.let {
            OrderManager.create(it.id, joinToken = joinToken, observer = object : NetworkObserver<OrderModel>(true, progressBarView = progress_bar) {
                override fun onSuccess(result: OrderModel) {
                    updateOrderSummary()
                }
            })
        }
    }

    private fun startExpiryCountDown(order: OrderModel) {
        // Only one countdown runs at a time, and none starts without an expiry date.
        if (gngCountDown != null || TextUtils.isEmpty(order.groupSendExpiryDate))
            return
        val millisUntil = DateTimeUtil.millisecondsUntil(order.groupSendExpiryDate!!)
        // The countdown starts only when the expiry is less than 300000 ms away and not yet
        // passed, and it ticks once per second.
        if (millisUntil < 300000 && millisUntil > 0) {
            gngCountDown = object : CountDownTimer(millisUntil, 1000) {
                override fun onFinish() {
                    // Clearing the field lets a later update start a new countdown; the title goes
                    // back to the restaurant name.
                    gngCountDown = null
                    toolbar_title.text = restaurant?.name ?: ""
                }

                override fun onTick(remaining: Long) {
                    // For example, remaining 125000 ms gives 125 s, which is shown as 2 minutes
                    // and 5 seconds in the toolbar title.
                    val seconds = remaining / 1000
                    toolbar_title.text = String.format(getString(R.string.msg_time_remaining), seconds / 60, seconds % 60)
                }
            }.start()
        }
    }

    override fun showNetworkError(onRefresh: () -> Unit) {
        // Replaces the pager and progress bar with the empty view; isRefreshing is reset so a
        // spinner from an earlier pull stops, and the next pull runs onRefresh.
        empty.showNoInternetView(onRefresh)
        empty_swipe_refresh.visibility = View.VISIBLE
        empty_swipe_refresh.setOnRefreshListener(RefreshListener(onRefresh))
        empty_swipe_refresh.isRefreshing = false
        pager.visibility = View.GONE
        progress_bar.visibility = View.GONE
    }

    override fun hideNetworkError() {
        // Called on every detail response, success or HTTP failure, to bring the pager back.
        empty_swipe_refresh.visibility = View.GONE
        pager.visibility = View.VISIBLE
    }


    private fun startDishDetailActivity(dish: OrderDish) {
        // The dish screen is read-only in preview mode or for sold-out dishes; its result returns
        // under request code 334.
        restaurant?.let {
            startActivityForResult(DishDetailsActivity.newIntent(this, it, dish, isPreviewMode || dish.isSoldOut,
                    it.isOpen, false), 334)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 257 carries the friends picked in InviteFriendsActivity; 334 carries the dish added on
        // the dish screen, which is then announced the same way as a direct add.
        if (requestCode == 257 && resultCode == Activity.RESULT_OK && data != null) {
            val friends = data.getSerializableExtra("EXTRA_FRIENDS") as ArrayList<Friend>
            sendInvites(friends)
        } else if (requestCode == 334 && resultCode == Activity.RESULT_OK && data != null) {
            val dish = data.getSerializableExtra("EXTRA_ORDER_DISH") as OrderDish
            updateOrderSummary()
            BusProvider.bus.post(OrderDishEvent(dish))
        }
    }

    override fun onBackPressed() {
        // While an order is held, back asks whether to cancel it instead of leaving; only
        // confirming cancels the order and goes home.
        if (OrderManager.getOrder() != null) {
            showLeaveOrderDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_menu)
        this.setSupportActionBar(toolbar)
        setHomeActionBar(null, R.drawable.ic_back_white)
        // Sources are tried in this order: saved state, then link params when both the page tag
        // and the params exist, then intent extras.
        var joinToken: String? = null
        val pageTag = getBranchPageTag(savedInstanceState, intent)
        val referringParams = getBranchParams(savedInstanceState, intent)
        if (savedInstanceState != null) {
            setRestaurant(savedInstanceState.getSerializable("EXTRA_RESTAURANT") as Restaurant)
            isPreviewMode = savedInstanceState.getBoolean("EXTRA_IS_PREVIEW")
            if (savedInstanceState.containsKey("EXTRA_ORDER")) {
                OrderManager.setOrder(savedInstanceState.getSerializable("EXTRA_ORDER") as OrderModel)
            }
        } else if (pageTag != null && referringParams != null) {
            // In the link case only the id is known, so a placeholder is set and
            // loadRestaurantDetails fills it in.
            val restaurantId = referringParams.getInt("restaurantId")
            setRestaurant(Restaurant(restaurantId))
            isPreviewMode = false
        } else {
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("EXTRA_ORDER")) {
                    OrderManager.setOrder(getIntent().getSerializableExtra("EXTRA_ORDER") as OrderModel)
                }
                if (getIntent().hasExtra("EXTRA_RESTAURANT_ID")) {
                    val restaurantId = getIntent().getIntExtra("EXTRA_RESTAURANT_ID", -1)
                    val restaurantName = getIntent().getStringExtra("EXTRA_RESTAURANT_NAME")
                    val isOpen = getIntent().getBooleanExtra("EXTRA_IS_OPEN", true)
                    joinToken = getIntent().getStringExtra("EXTRA_JOIN_TOKEN")
                    setRestaurant(Restaurant(restaurantId, restaurantName,
                            isOpen = isOpen))
                    isPreviewMode = !isOpen
                }
                if (getIntent().getBooleanExtra("EXTRA_IS_REORDER", false)) markAsReorder()
            }
        }
        FirebaseLoggingUtil.logViewRestaurant(this, restaurant?.id ?: 0)
        // Must come after the restaurant is set, because updateDraftOrders compares order and
        // restaurant ids.
        updateDraftOrders()

        quantity.setCharacterList(com.robinhood.ticker.TickerUtils.getDefaultNumberList())
        total_price.setCharacterList(com.robinhood.ticker.TickerUtils.getDefaultNumberList())
        invite.setOnClickListener {
            FirebaseLoggingUtil.logPickUpFromMenu(this)
            if (AppSession.isGuest) {
                LoginDialog(this).show()
            } else {
                showInviteDialog()
            }
        }
        tab_layout.setupWithViewPager(pager)

        addOnOffsetChangedListener()
        details.setOnClickListener { startSummaryActivity() }
        initLocationClient()

        loadRestaurantDetails()
        AnalyticsTracker.trackRestaurantView(restaurant)

        (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight
        // Joining runs last, once the restaurant, the draft sync and the detail load are under
        // way.
        joinToken?.let { joinExistingOrder(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.restaurant_menu, menu)
        // Kept so that animateMenu can tint the info icon.
        this.menu = menu!!
        return true
    }

    override fun onDestroy() {
        // Stops the countdown so it doesn't tick after destroy, and clears the restaurant that
        // setRestaurant published.
        gngCountDown?.cancel()
        RestaurantManager.restaurant = null
        super.onDestroy()
    }

    /**
     * Handles dish taps posted on the bus while the screen is resumed. For selected dishes, guests
     * get the login dialog, and closed restaurants or sold-out dishes get a toast; a selected dish
     * with no required options and no promo is added directly, and every other event opens the
     * dish screen.
     */
    @Subscribe
    fun onFoodClickEvent(event: DishItemEvent) {
        val dish = event.item
        if (event.isSelected && AppSession.isGuest) {
            LoginDialog(this).show()
            return
        }
        if (event.isSelected && restaurant != null && !restaurant!!.isOpen) {
            BusProvider.bus.post(ToastMessageEvent(R.string.restaurant_closed))
            return
        }
        if (event.isSelected && dish.isSoldOut) {
            BusProvider.bus.post(ToastMessageEvent(R.string.msg_sold_out))
            return
        }
        if (event.isSelected && !dish.hasRequiredOptions() && !dish.hasPromo()) {
            addItem(dish)
        } else {
            startDishDetailActivity(dish)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_info) {
            startInformationActivity()
        }
        // The info item opens the restaurant info screen, and every item, including that one, is
        // still passed to the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the bus and stops location updates, the reverse of onResume.
        BusProvider.bus.unregister(this)
        super.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        BusProvider.bus.register(this)
        updateInviteIcon()
        // Location updates restart only when the current location is in use and permission is
        // granted.
        if (LocationManager.isUsingCurrentLocation() && LocationManager.hasLocationPermission(this)) {
            super.startLocationUpdates()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys match those read in onCreate's saved-state branch; the order is saved only when
        // one exists.
        outState.putBoolean("EXTRA_IS_PREVIEW", isPreviewMode)
        outState.putSerializable("EXTRA_RESTAURANT", restaurant)
        val order = OrderManager.getOrder()
        if (order != null) {
            outState.putSerializable("EXTRA_ORDER", order)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Listens for the order-updated and host-canceled actions; the receiver only redraws the
        // summary bar.
        val orderSyncFilter = IntentBitmapUtils.intentFilterOf(NotificationAction.ORDER_UPDATED)
        IntentBitmapUtils.addTypeAction(orderSyncFilter, NotificationAction.HOST_ORDER_CANCELED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mOrderSyncBroadcastReceiver, orderSyncFilter)
        // Picks up order changes missed while the screen was stopped.
        updateOrderSummary()
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrderSyncBroadcastReceiver)
    }

    private val mOrderSyncBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateOrderSummary()
        }
    }

    companion object {
        fun createReorderIntent(context: Context, order: OrderModel, isReorder: Boolean = false): Intent {
            // Reorder intents carry only the restaurant id, the order and the reorder flag; name
            // and open state are left null.
            val intent = createRestaurantIntentWithState(context, order.restaurantId)
            intent.putExtra("EXTRA_ORDER", order)
            intent.putExtra("EXTRA_IS_REORDER",isReorder)
            return intent
        }

        /**
         * Creates an intent that starts the restaurant activity using restaurant data available locally.
         *
         * @param context    The context.
         * @param restaurant The restaurant to display.
         */
        fun createRestaurantIntent(context: Context, restaurant: Restaurant): Intent {
            // Passes the name and open state so the screen can set its title and choose preview
            // mode before details load.
            return createRestaurantIntentWithState(context, restaurant.id, restaurant.name, restaurant.isOpen)
        }

        /**
         * Starts the restaurant activity using restaurant data available locally.
         *
         * @param context    The context.
         * @param restaurant The restaurant to display.
         */
        fun startRestaurantActivity(context: Context, restaurant: Restaurant) {
            context.startActivity(createRestaurantIntent(context, restaurant))
            // The slide animation is applied only when the caller is an AppCompatActivity.
            if (context is AppCompatActivity) {
                context.overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
            }
        }

        /**
         * Creates an intent that starts the restaurant activity and joins an existing order.
         *
         * @param context The context.
         * @param restaurantId The id of the restaurant to display.
         * @param joinToken The join token to join the order.
         */
        fun createJoinIntent(context: Context, restaurantId: Int, joinToken: String): Intent {
           val intent = createRestaurantIntentWithState(context, restaurantId)
           // The join token is read in onCreate and used after setup.
           intent.putExtra("EXTRA_RESTAURANT_ID", restaurantId)
           intent.putExtra("EXTRA_JOIN_TOKEN", joinToken)
           return intent
        }

        /**
         * Creates an intent that starts the restaurant activity.
         *
         * @param context        The context.
         * @param id             The restaurant id.
         * @param name           The restaurant name.
         * @param isOpen         Whether the restaurant is open; null if unknown.
         */
        fun createRestaurantIntentWithState(context: Context, id: Int, name: String? = null, isOpen: Boolean? = null): Intent {
            val intent = Intent(context, RestaurantActivity::class.java)
            intent.putExtra("EXTRA_RESTAURANT_ID", id)
            intent.putExtra("EXTRA_RESTAURANT_NAME", name)
            // A null isOpen is stored as a null extra; onCreate reads it with default true, so the
            // restaurant is then treated as open.
            intent.putExtra("EXTRA_IS_OPEN", isOpen)
            return intent
        }
    }
}
