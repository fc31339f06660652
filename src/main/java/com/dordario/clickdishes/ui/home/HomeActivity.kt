/*
 * Runs the home screen, where a five-item bottom navigation and an integer nav value, currentNav,
 * decide which fragment fills the container. Tab taps, HomeNavEvents from the bus, back presses,
 * saved state and deep links (a page tag plus JSON params) all lead to switchTab or showFragment.
 * These record previousNav and currentNav, build the fragment in createFragmentForCurrentNav and
 * hand it to setFragment, which sends guests to LoginActivity when the fragment refuses them. For
 * logged-in users, onResume offers to rejoin a draft order and onCreate caches rewards and
 * referral info in prefs; a HomePage link with a joinToken leads to a join dialog.
 */
package com.dordario.clickdishes.ui.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import app.constants.Timeouts
import app.events.BusProvider
import app.events.HomeNavEvent
import app.events.LocationChangeEvent
import app.events.ToastMessageEvent
import app.data.AppSession
import app.data.LocationManager
import app.data.OrderManager
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.RewardsResponse
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.models.status.ReferralInfo
import com.dordario.clickdishes.ui.home.fragments.AccountFragment
import com.dordario.clickdishes.ui.home.fragments.HomeFragment
import com.dordario.clickdishes.ui.home.fragments.LocationFragment
import com.dordario.clickdishes.ui.home.fragments.OrdersFragment
import com.dordario.clickdishes.ui.home.fragments.RewardsFragment
import com.dordario.clickdishes.ui.home.fragments.RewardsListFragmentHolder
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.restaurants.RestaurantMapFragment
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.ui.shared.LoginDialog
import com.dordario.clickdishes.ui.shared.TutorialActivity
import app.util.KeyboardUtils
import app.util.SmartBrandedToast
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject
import java.util.ArrayList

class HomeActivity : BaseActivity() {

    /**
     * pageTag and branchParams hold the deep-link target read in onCreate or onNewIntent;
     * setFragment copies them into the LoginActivity intent when it redirects a guest.
     */
    private var pageTag: String? = null
    private var branchParams: JSONObject? = null
    /**
     * Read by the tab-selected listener; showFragment sets it false around its own setCurrentItem
     * call so that call does not switch fragments a second time.
     */
    private var tabListenerActive = true

    /**
     * Created once on first use and then reused, so every PREVIOUS nav shows this same instance
     * and a flag set on it in onRequestPermissionsResult is still there when it is shown.
     */
    private val locationFragmentDelegate: LocationFragment by lazy(LocationFragment.Companion::newInstance)
    override val isReceivingOrderInvitations = true

    /**
     * For tracking where we were so we can return after a transient operation
     */
    private var previousNav = 0

    /**
     * For tracking the current location so we can return, and so we can persist and restore state
     */
    private var currentNav = 0

    /**
     * Any LocationChangeEvent stops location updates; they start again only in a later onResume
     * that passes its checks.
     */
    @Subscribe
    fun onLocationChangeEvent(event: LocationChangeEvent) {
        super.stopLocationUpdates()
    }

    @Subscribe
    fun onNavEvent(event: HomeNavEvent) {
        // PREVIOUS (-2), -1 and 0 go straight to switchTab and leave the bottom bar highlight
        // unchanged; any other value goes through setCurrentItem, which moves the highlight and
        // reaches switchTab through the tab listener.
        val nav = event.nav
        when (nav) {
            PREVIOUS -> switchTab(nav)
            -1 -> {
                // Hides the soft keyboard of the focused view before showing the -1 screen.
                KeyboardUtils.hideKeyboard(currentFocus)
                switchTab(nav)
            }
            0 -> switchTab(nav)
            else -> bottom_navigation.setCurrentItem(nav)
        }
    }

    /**
     * onResume() gets called after onCreate(). However, if not the root activity
     * and brought into focus, only onResume() gets called.
     */
    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so bus events reach this activity only
        // while it is resumed.
        BusProvider.bus.register(this)

        if (AppSession.Instance.isLoggedIn()) {
            // Runs on every resume for logged-in users, so the rejoin dialog can come back each
            // time the activity returns while a draft order exists; the reply is observed on the
            // main thread because it may show a dialog.
            val userId = AppSession.Instance.getUser().id

            // check for a draft order the user can rejoin
            OrderService.Factory.create()
                    .getCurrentOrders(userId, 1)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetworkObserver<ArrayList<OrderModel>>(false, null, null, false, false) {
                        public override fun onSuccess(response: ArrayList<OrderModel>) {
                            // Only the first draft in the list opens the rejoin dialog; an empty
                            // list, or one with no draft, shows nothing.
                            for (model in response) {
                                if (model.isDraft) {
                                    startRestaurantActivity(model)
                                    break
                                }
                            }

                        }

                        // A failure is only logged, and the home screen carries on without a
                        // rejoin prompt.
                        override fun onFailure(code: Int) {
                            com.orhanobut.logger.Logger.e("Failed to get current orders")
                        }
                    })
        }

        // Updates start only if the user chose current location and permission is already held; no
        // permission is requested here.
        if (LocationManager.isUsingCurrentLocation() && LocationManager.hasLocationPermission(this)) {
            super.startLocationUpdates()
        }
    }

    override fun onPause() {
        super.onPause()
        BusProvider.bus.unregister(this)
        // Also stopped here, so updates started in onResume do not go on while the activity is
        // paused.
        super.stopLocationUpdates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (savedInstanceState != null) {
            // Restores the nav value stored by onSaveInstanceState, default 0; a deep link handled
            // below may replace it.
            currentNav = savedInstanceState.getInt(NAV_CURRENT_ITEM, 0)
        }

        pageTag = super.getBranchPageTag(savedInstanceState, intent)
        branchParams = super.getBranchParams(savedInstanceState, intent)
        var args: Bundle? = null
        if (pageTag != null && branchParams != null) {
            // When the base class handles the link itself, onCreate returns at once, after
            // setContentView but before the bottom navigation is set up or any fragment is shown.
            if (super.branchNavigate(pageTag!!, branchParams!!)) {
                return
            }

            // Page tags map to nav values: the account pages to 4, the rewards pages to 3,
            // RestaurantSearchPage to 1 and OrderHistoryPage to 2, each with a bundle holding
            // pageTag and branchParams as a JSON string. HomePage sets 0 and, if a joinToken is
            // present, starts the joinable-order lookup. Any other tag leaves currentNav as
            // restored. navigateToBranchUri repeats this table.
            when (pageTag) {
                "AccountPage", "FriendsPage", "PaymentMethodsPage" -> {
                    currentNav = 4
                    args = Bundle()
                    args.putString("pageTag", pageTag)
                    args.putString("branchParams", branchParams.toString())
                }
                "RewardsEarnPage", "RewardsRedeemPage", "RewardsReferralPage", "RewardsHistoryPage" -> {
                    currentNav = 3
                    args = Bundle()
                    args.putString("pageTag", pageTag)
                    args.putString("branchParams", branchParams.toString())
                }
                "RestaurantSearchPage" -> {
                    currentNav = 1
                    args = Bundle()
                    args.putString("pageTag", pageTag)
                    args.putString("branchParams", branchParams.toString())
                }
                "OrderHistoryPage" -> {
                    currentNav = 2
                    args = Bundle()
                    args.putString("pageTag", pageTag)
                    args.putString("branchParams", branchParams.toString())
                }
                "HomePage" -> {
                    currentNav = 0
                    if (branchParams!!.has("joinToken")) {
                        val branchToken = branchParams!!.getString("joinToken")
                        showJoinableOrder(branchToken)
                    }
                }
            }
        }
        // Has to run before showFragment below, whose setCurrentItem needs the five items in
        // place.
        setUpBottomNavigation()

        if (currentNav != 0) {
            // Any non-zero nav, restored or linked, goes through showFragment with previous tab 0
            // so the bundle reaches the fragment and the bar shows that tab; for example
            // RewardsEarnPage gives nav 3, so RewardsFragment is created with the bundle and tab 3
            // is selected.
            showFragment(0, currentNav, args)
        } else {
            // For the home screen, switchTab copies currentNav (0) into previousNav and shows a
            // new HomeFragment without arguments.
            switchTab(currentNav)

            // only show tutorial when on home screen
            if (!AppSession.Instance.prefs.hasSeenTutorial()) {
                // The flag is saved before the tutorial launches, so the tutorial opens only the
                // first time the home screen is reached.
                AppSession.Instance.prefs.setTutorialSeen(true)
                TutorialActivity.LAUNCHER.start(this)
            }
        }

        // sync rewards and referrals and save them
        if (AppSession.Instance.isLoggedIn()) {
            // Rewards and referral info are requested separately on each create for logged-in
            // users; on success each observer writes its response to prefs.
            val userId = AppSession.Instance.getUser().id
            val userService = UserService.Factory.create()
            userService.getRewards(userId, false, true, true)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RewardsObserver(false))

            userService.getReferralInfo(userId)
                    .timeout(10L, Timeouts.timeUnit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ReferralInfoObserver(false))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only currentNav is saved; after recreation a non-zero value goes through showFragment,
        // which sets previousNav to 0.
        outState.putInt(NAV_CURRENT_ITEM, currentNav)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this link and not the one
        // that started the activity.
        setIntent(intent)

        // Unlike onCreate, only the intent is read here, with no saved state.
        pageTag = super.getBranchPageTag(intent)
        branchParams = super.getBranchParams(intent)

        if ((pageTag != null && branchParams != null)) {
            navigateToBranchUri(pageTag!!, branchParams!!)
        }

        val tabName = intent.getStringExtra("fragment")
        if (!tabName.isNullOrEmpty()) {
            // A "fragment" extra equal to "navCurrentOrders" puts a new OrdersFragment straight
            // into the container, skipping setFragment, so currentNav, the bar highlight, the
            // status bar and the guest check stay as they were.
            if (tabName == "navCurrentOrders") {
                val fragment = OrdersFragment.createFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, fragment, "currentFragment")
                transaction.commit()
            }
        }
    }

    public override fun onBackPressed() {
        // On the PREVIOUS screen, back goes to the nav shown before it. For guests, back opens
        // LoginActivity and finishes this activity; anyone else gets the default behaviour.
        if (currentNav == PREVIOUS) {
            switchTab(previousNav)
        } else if (AppSession.Instance.isGuest()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 10 is the location permission request
        if (requestCode == 10) {
            // Only request code 10 is handled; the shared location fragment is flagged when the
            // first result is a grant, while a denial or an empty results array changes nothing.
            val granted = grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                locationFragmentDelegate.isAwaitingCurrentLocationFetch = true
            }
        }
    }

    /**
     * Same page-tag table as onCreate, for a link that reaches the running activity; base-class
     * handling returns early, and an unknown tag leaves nav null so the screen stays as it is.
     */
    fun navigateToBranchUri(pageTag: String, branchParams: JSONObject) {
        if (super.branchNavigate(pageTag, branchParams)) {
            return
        }

        var nav: Int? = null
        var args: Bundle? = null

        when (pageTag) {
            "AccountPage", "FriendsPage", "PaymentMethodsPage" -> {
                nav = 4
                args = Bundle()
                args.putString("pageTag", pageTag)
                args.putString("branchParams", branchParams.toString())
            }
            "RewardsEarnPage", "RewardsRedeemPage", "RewardsReferralPage", "RewardsHistoryPage" -> {
                nav = 3
                args = Bundle()
                args.putString("pageTag", pageTag)
                args.putString("branchParams", branchParams.toString())

            }
            "RestaurantSearchPage" -> {
                nav = 1
                args = Bundle()
                args.putString("pageTag", pageTag)
                args.putString("branchParams", branchParams.toString())
            }
            "OrderHistoryPage" -> {
                nav = 2
                args = Bundle()
                args.putString("pageTag", pageTag)
                args.putString("branchParams", branchParams.toString())
            }
            "HomePage" -> {
                nav = 0
                if (branchParams.has("joinToken")) {
                    val branchToken = branchParams.getString("joinToken")
                    showJoinableOrder(branchToken)
                }
            }
        }
        if (nav != null) {
            // change active nav tab
            currentNav = nav
            if (currentNav != 0) {
                // Here showFragment also records 0 as the previous tab, whatever tab was showing
                // when the link arrived.
                showFragment(0, currentNav, args)
            } else {
                switchTab(currentNav)

                // only show tutorial when on home screen
                if (!AppSession.Instance.prefs.hasSeenTutorial()) {
                    AppSession.Instance.prefs.setTutorialSeen(true)
                    TutorialActivity.LAUNCHER.start(this)
                }
            }
        }
    }

    /**
     * PREVIOUS gives back the single lazy location fragment; every other value creates a new
     * fragment, and values outside -2 to 4 fall back to HomeFragment.
     */
    private fun createFragmentForCurrentNav(): BaseFragment {
        return when (currentNav) {
            PREVIOUS -> locationFragmentDelegate
            -1 -> RestaurantMapFragment.newInstance()
            0 -> HomeFragment.newInstance()
            1 -> RewardsListFragmentHolder.newInstance()
            2 -> OrdersFragment.createFragment()
            3 -> RewardsFragment.newInstance()
            4 -> AccountFragment.newInstance()
            else -> HomeFragment.newInstance()
        }
    }

    /**
     * The restaurant image view is inflated and loaded through Glide only when the order has an
     * image URL; without one the dialog has text only.
     */
    private fun startRestaurantActivity(orderModel: OrderModel) {
        var builder: AlertDialog.Builder
        val imageView: ImageView?
        val imageUrl = orderModel.restaurantImageSet?.getImageUrl(this)

        var restaurantImageLayout: View? = null
        if (imageUrl != null) {
            restaurantImageLayout = layoutInflater.inflate(R.layout.view_restaurant_image, null)
            imageView = restaurantImageLayout!!.findViewById(R.id.restaurant_image)

            val requestBuilder = Glide.with(this)
                    .load(imageUrl)

            requestBuilder
                    .apply(RequestOptions().placeholder(R.drawable.card_background_gradient).optionalCenterCrop())
                    .transition(withCrossFade())
                    .into(imageView)
        }
        // Skips the dialog when the activity is finishing or destroyed, because showing a dialog
        // on a dead window throws. isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older
        // versions check isFinishing alone.
        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)

            // Positive reopens the order's restaurant, neutral only closes the dialog, and
            // negative removes the order through OrderManager, with a toast shown only on success.
            builder.setPositiveButton(R.string.rejoin_draft_order_dialog_positive) { _, _ ->
                openRestaurant(orderModel)
            }

            builder.setNeutralButton(R.string.rejoin_draft_order_dialog_neutral, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> })

            builder.setNegativeButton(R.string.rejoin_draft_order_dialog_negative) { _, _ ->
                OrderManager.remove(orderModel, object : NetworkObserver<Unit>(false) {
                    public override fun onSuccess(response: Unit) {
                        SmartBrandedToast.showBrandedToast(this@HomeActivity, getString(R.string.order_deleted))
                    }
                })
            }
            builder.setTitle(R.string.join_order_title)
            builder.setMessage(getString(R.string.rejoin_draft_order_dialog, orderModel.restaurantName))
            if (restaurantImageLayout != null) {
                builder.setView(restaurantImageLayout)
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun openRestaurant(orderModel: OrderModel) {
        val intent = RestaurantActivity.createReorderIntent(this, orderModel)
        // CLEAR_TOP finishes any activities above an existing RestaurantActivity in the task, so
        // the reopened order is on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Saving the old nav first is what lets back leave the PREVIOUS screen: on tab 2,
     * switchTab(-2) gives previousNav 2 and currentNav -2, and back then calls switchTab(2).
     */
    private fun switchTab(tabNumber: Int) {
        previousNav = currentNav
        currentNav = tabNumber
        setFragment(createFragmentForCurrentNav())
    }

    private fun setFragment(fragment: BaseFragment) {
        // RewardsFragment gets the dark status-bar style; every other fragment gets the light one.
        if (fragment is RewardsFragment) {
            super.clearLightStatusBar()
        } else {
            super.setLightStatusBar()
        }

        // Prompt user for login if they are in guest mode and they are on a fragment
        // that doesn't allow it
        if (AppSession.Instance.isGuest() && !fragment.canDisplayWhileGuest()) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (pageTag != null) {
                intent.putExtra("pageTag", pageTag)
            }

            if (branchParams != null) {
                intent.putExtra("branchParams", branchParams.toString())
            }
            startActivity(intent)
            finish()
            return
        }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, "currentFragment")
        // commitAllowingStateLoss lets the swap go through even after state has been saved; the
        // nav value itself is restored from NAV_CURRENT_ITEM, not from this transaction.
        transaction.commitAllowingStateLoss()

        // Rebuilds the options menu for the new fragment.
        invalidateOptionsMenu()
    }

    /**
     * Unlike switchTab, previousNav comes from the caller, and args are attached to the fragment
     * before it is committed.
     */
    private fun showFragment(prevTab: Int, tabNumber: Int, args: Bundle?) {
        previousNav = prevTab
        currentNav = tabNumber

        val fragment = createFragmentForCurrentNav()
        fragment.arguments = args

        // disable the tab listener so selecting the tab doesn't switch fragments again
        tabListenerActive = false

        bottom_navigation.setCurrentItem(tabNumber)

        // re-enable the tab listener
        tabListenerActive = true

        setFragment(fragment)
    }

    /**
     * The value received as priority is the join token from showJoinableOrder, passed on to
     * createJoinIntent. A guest who confirms sees LoginDialog and does not join.
     */
    private fun displayJoinOrderDialog(hostName: String?, hostImageUrl: String?, restaurantId: Int, restaurantName: String, priority: String) {
        var builder: AlertDialog.Builder
        val imageView: ImageView?

        var hostImageLayout: View? = null
        if (hostImageUrl != null) {
            hostImageLayout = layoutInflater.inflate(R.layout.view_host_image, null)
            imageView = hostImageLayout!!.findViewById(R.id.host_image)

            val requestBuilder = Glide.with(this)
                    .load(hostImageUrl)

            requestBuilder
                    .apply(RequestOptions().placeholder(R.drawable.card_background_gradient).optionalCenterCrop())
                    .transition(withCrossFade())
                    .into(imageView)
        }

        // Uses the same finishing and destroyed guard as the rejoin dialog, since this runs from a
        // network callback.
        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            builder.setPositiveButton(R.string.join_order_dialog_confirm) { _, _ ->
                if (AppSession.Instance.isGuest()) {
                    val loginDialog = LoginDialog(this)
                    loginDialog.show()
                } else {
                    startRestaurantActivityFor(restaurantId, priority)
                }
            }
            builder.setNegativeButton(R.string.join_order_dialog_cancel, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> })
            builder.setTitle(R.string.join_order_title)
            builder.setMessage(getString(R.string.join_order_dialog, hostName, restaurantName))
            if (hostImageLayout != null) {
                builder.setView(hostImageLayout)
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun startRestaurantActivityFor(restaurantId: Int, priority: String) {
        // pass access code to restaurant activity
        val intent = RestaurantActivity.createJoinIntent(this, restaurantId, priority)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun showJoinableOrder(joinToken: String) {
        OrderService.Factory.create()
                .getJoinableOrder(joinToken)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<OrderModel>(false, null, null, false) {
                    public override fun onSuccess(response: OrderModel) {
                        // hostId stays null when the order has no hostCustomer, which skips the
                        // check below for the user already being the host.
                        val hostId = if (response.hostCustomer != null) {
                            response.hostCustomer?.customerId
                        } else {
                            null
                        }
                        // Takes hostName when it is not null or empty, otherwise the host
                        // customer's name when that is not empty, otherwise ""; for example
                        // hostName "" with customer name "Sam" gives "Sam".
                        val hostName = if (response.hostName != null && response.hostName != "") {
                            response.hostName
                        } else if (response.hostCustomer != null && response.hostCustomer!!.name != "") {
                            response.hostCustomer!!.name
                        } else {
                            ""
                        }

                        val hostImageUrl = response.hostCustomer?.getImageUrl(this@HomeActivity)

                        // A logged-in user who is the host gets the already_part_of_order toast
                        // through the bus and no dialog; guests and orders with no known host
                        // always get the dialog.
                        if (!AppSession.Instance.isGuest() && hostId != null) {
                            val userId = AppSession.Instance.getUser().id
                            if (hostId == userId) {
                                BusProvider.bus.post(ToastMessageEvent(R.string.already_part_of_order))
                                return
                            }
                        }

                        displayJoinOrderDialog(hostName, hostImageUrl, response.restaurantId, response.restaurantName.toString(), joinToken)
                    }

                    override fun onFailure(code: Int) {
                        // A failed lookup is only logged and no dialog appears.
                        com.orhanobut.logger.Logger.e("Failed to get joinable order")
                    }
                })
    }

    /**
     * Called once, from onCreate, and must run before showFragment, whose setCurrentItem needs the
     * items to exist. Each call appends five more items. Their order fixes positions 0 to 4, which
     * createFragmentForCurrentNav and the deep-link mapping use as nav values.
     */
    private fun setUpBottomNavigation() {
        // initialize and create the bottom navigation
        bottom_navigation.addItem(AHBottomNavigationItem(R.string.home, R.drawable.ic_home, R.color.colorPrimary))
        bottom_navigation.addItem(AHBottomNavigationItem(R.string.search, R.drawable.ic_search, R.color.colorPrimary))
        bottom_navigation.addItem(AHBottomNavigationItem(R.string.orders, R.drawable.ic_orders, R.color.colorPrimary))
        bottom_navigation.addItem(AHBottomNavigationItem(R.string.rewards, R.drawable.ic_rewards, R.color.colorPrimary))
        bottom_navigation.addItem(AHBottomNavigationItem(R.string.account, R.drawable.ic_account, R.color.colorPrimary))

        bottom_navigation.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW

        // set listeners
        bottom_navigation.setOnTabSelectedListener { position, wasSelected ->
            if (tabListenerActive) {
                // guests may only open the home and search tabs
                if (!wasSelected && AppSession.Instance.isGuest() && position != 0 && position != 1) {
                    // Guests may open only tabs 0 and 1; any other new tab shows LoginDialog and
                    // returns false, so the selection is refused.
                    val loginDialog = LoginDialog(this)
                    loginDialog.show()
                    return@setOnTabSelectedListener false
                }
                // Tapping the tab that is already selected returns false and does not rebuild its
                // fragment.
                if (wasSelected) return@setOnTabSelectedListener false
                switchTab(position)
            }
            // While tabListenerActive is false the listener returns true without switching, so the
            // setCurrentItem in showFragment only moves the highlight.
            true
        }

        // set current tab options
        bottom_navigation.accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        bottom_navigation.inactiveColor = ContextCompat.getColor(this, R.color.nav_grey)
    }

    /**
     * Saves the rewards response to prefs on success. It is a nested class, not an inner one, so
     * it holds no reference to the activity.
     */
    private class RewardsObserver internal constructor(enableTimeout: Boolean) : NetworkObserver<RewardsResponse>(enableTimeout) {

        public override fun onSuccess(response: RewardsResponse) {
            AppSession.Instance.prefs.setRewards(response)
        }
    }

    /**
     * Saves referral info to prefs on success and, like RewardsObserver, holds no reference to the
     * activity.
     */
    private class ReferralInfoObserver internal constructor(enableTimeout: Boolean) : NetworkObserver<ReferralInfo>(enableTimeout) {

        public override fun onSuccess(response: ReferralInfo) {
            AppSession.Instance.prefs.setReferralInfo(response)
        }
    }

    companion object {

        /**
         * For saving nav state
         */
        private const val NAV_CURRENT_ITEM = "NAV_CURRENT_ITEM"

        /**
         * A nav value, not a tab position: it selects the location fragment, and back leaves it
         * for previousNav.
         */
        const val PREVIOUS = -2
    }
}
