/*
 * Shows one dish's details screen, where the user picks options and a quantity and then adds the
 * dish to the current order, updates it, or removes it. onCreate restores the restaurant, dish and
 * flags from saved state or intent extras and decides whether the dish's promo uses reward points.
 * It then draws the cached dish and requests the full dish from RestaurantService. On success,
 * mergeDish carries local values into the response, the option list is built and the add button is
 * enabled. Quantity buttons and bus events change the dish and refresh the ticker texts. addToCart
 * passes through its checks and calls OrderManager, then returns the dish as a RESULT_OK result.
 */
package com.dordario.clickdishes.ui.restaurants.dish

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.data.OrderManager
import app.events.BusProvider
import com.dordario.clickdishes.event.DishOptionsSelectedEvent
import app.events.RewardsChangedEvent
import app.events.ToastMessageEvent
import com.dordario.clickdishes.models.order.DishOptionCategory
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.RestaurantService
import com.dordario.clickdishes.ui.restaurants.adapters.DishOptionsAdapter
import com.dordario.clickdishes.ui.restaurants.renderers.DishDescriptionRenderer
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.LoginDialog
import com.dordario.clickdishes.ui.shared.ShowsNetworkError
import app.util.CurrencyUtil
import com.dordario.clickdishes.util.OptionsUtil
import com.google.android.material.appbar.AppBarLayout
import com.robinhood.ticker.TickerUtils

import com.squareup.otto.Subscribe

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_dish_details.*

class DishDetailsActivity : BaseActivity(), ShowsNetworkError {

    companion object {
        /**
         * Uses the same extra keys that onCreate and onSaveInstanceState read, so a launch and a
         * restore fill the fields the same way.
         */
        fun newIntent(context: Context, restaurant: Restaurant, dish: OrderDish, isPreview: Boolean, isOpen: Boolean, isUpdating: Boolean): Intent {
            val intent = Intent(context, DishDetailsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("EXTRA_RESTAURANT", restaurant)
            bundle.putSerializable("EXTRA_ORDER_DISH", dish)
            bundle.putBoolean("EXTRA_IS_PREVIEW", isPreview)
            bundle.putBoolean("EXTRA_IS_OPEN", isOpen)
            bundle.putBoolean("EXTRA_UPDATING_ORDER", isUpdating)
            intent.putExtras(bundle)
            return intent
        }

        /**
         * Starts without requesting a result, so the result from finishResultOK only reaches a
         * caller that uses newIntent with startActivityForResult.
         */
        fun start(context: Context, restaurant: Restaurant, dish: OrderDish, isPreview: Boolean, isOpen: Boolean, isUpdating: Boolean) {
            context.startActivity(DishDetailsActivity.newIntent(context, restaurant, dish, isPreview, isOpen, isUpdating))
        }
    }

    // In preview the bottom bar is hidden, the flag is passed to the adapter, and the dish itself
    // is not added as a list row.
    private var isPreview: Boolean = false
    private var isOpen: Boolean = false
    // Set when the dish is already in the order: quantity may then reach zero, meaning removal,
    // and the button label changes.
    private var isUpdating = false
    private lateinit var restaurant: Restaurant
    // Changed in place by the quantity buttons and replaced by the merged server copy once the
    // detail load succeeds.
    private lateinit var dish: OrderDish
    private lateinit var adapter: DishOptionsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dish_details)
        // Saved state takes priority over the intent, so quantity and selections changed before
        // recreation are kept.
        if (savedInstanceState != null) {
            isPreview = savedInstanceState.getBoolean("EXTRA_IS_PREVIEW")
            isOpen = savedInstanceState.getBoolean("EXTRA_IS_OPEN")
            isUpdating = savedInstanceState.getBoolean("EXTRA_UPDATING_ORDER")
            dish = savedInstanceState.getSerializable("EXTRA_ORDER_DISH") as OrderDish
            restaurant = savedInstanceState.getSerializable("EXTRA_RESTAURANT") as Restaurant
        } else {
            isPreview = intent.getBooleanExtra("EXTRA_IS_PREVIEW", false)
            isOpen = intent.getBooleanExtra("EXTRA_IS_OPEN", false)
            isUpdating = intent.getBooleanExtra("EXTRA_UPDATING_ORDER", false)
            dish = intent.getSerializableExtra("EXTRA_ORDER_DISH") as OrderDish
            restaurant = intent.getSerializableExtra("EXTRA_RESTAURANT") as Restaurant
        }

        // Example: a user with 120 points and a dish costing 100 has enough points, so
        // usingRewards is true unless the order already holds this promo. Guests count as 0
        // points, so only dish.isRewards can turn it on for them.
        if (dish.hasPromo()) {
            val points = if (AppSession.Instance.isGuest) 0 else AppSession.Instance.user.rewardPoints
            val rewardPoints = dish.promoPointsCost
            // A null order counts as not containing the promo.
            val shouldRemovePromo =  OrderManager.order?.containsPromo(dish) ?: false
            val hasEnoughPoints = points >= rewardPoints
            val isUsingRewards = !shouldRemovePromo && (hasEnoughPoints || dish.isRewards)
            dish.usingRewards = isUsingRewards
        }


        if (isUpdating) add.setText(R.string.label_update_order)

        setHomeActionBar(dish.name, R.drawable.ic_close_black)
        clearLightStatusBar()
        quantity.setCharacterList(TickerUtils.getDefaultNumberList())
        total_price.setCharacterList(TickerUtils.getDefaultNumberList())

        // The cached dish is drawn at once and redrawn after the network load.
        setData()
        loadDishDetails()
        AnalyticsTracker.trackDishView(dish)

        if (isPreview) {
            bottom_container.visibility = View.GONE
        }

        add.setOnClickListener { addToCart() }
        // Stays disabled until loadDishDetails succeeds, so option validation always runs against
        // the loaded options.
        add.isEnabled = false
        subtract.setOnClickListener { decreaseQuantity() }
        plus.setOnClickListener { incrementQuantity() }

        addOnOffsetChangedListener()

        (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight
    }

    // While updating an order the quantity may go down to zero, which removes the dish.
    private fun canSubtract(): Boolean {
        // Example: when not updating, quantity 1 gives false and stays at 1. When updating,
        // quantity 1 gives true and may drop to 0.
        return if (isUpdating) dish.quantity > 0 else dish.quantity > 1
    }

    // When true, addToCart removes the dish instead of saving it.
    private fun isRemoving(): Boolean {
        return isUpdating && dish.quantity <= 0
    }

    private fun setData() {
        toolbar_title.text = dish.name
        updateTotalPrice()
        // setData also runs from the network callback, and Glide rejects loads for a destroyed
        // activity. The price is still updated before this return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) return
        val imageUrl = dish.getImageUrl(this)
        Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions()
                        .placeholder(R.drawable.card_background_gradient)
                        .optionalCenterCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image)

        // With no image the app bar collapses without animation and uses a black title and close
        // icon. With an image it expands and uses white, which the scroll listener then blends.
        if (imageUrl.isNullOrBlank()) {
            app_bar.setExpanded(false, false)
            image.visibility = View.GONE
            toolbar_title.setTextColor(ContextCompat.getColor(this, R.color.black))
            setHomeActionBar(homeUpIndicator = R.drawable.ic_close_black)
        } else {
            app_bar.setExpanded(true, false)
            image.visibility = View.VISIBLE
            toolbar_title.setTextColor(ContextCompat.getColor(this, R.color.white))
            setHomeActionBar(homeUpIndicator = R.drawable.ic_close_white)
        }

        updateSubtractStatus()
        updateQuantityText()
    }

    private fun setOptionsListAdapter() {
        // With null options the adapter still gets the description and the dish row.
        val options = dish.dishOptions ?: emptyList()
        list.layoutManager = LinearLayoutManager(this)
        adapter = DishOptionsAdapter(options, isPreview)
        list.adapter = adapter
        if (dish.description.isNotBlank()) {
            adapter.addAndNotify(DishDescriptionRenderer.Description(dish.description))
        }

        // Row order is: description, then each category header followed by its options that are
        // not sold out, then the dish row last unless in preview.
        options.forEach {
            adapter.addAndNotify(it)
            it.options?.filter { dishItem ->  !dishItem.isSoldOut() }?.let { list -> adapter.addAllAndNotify(list) }
        }

        if (!isPreview) adapter.addAndNotify(dish)
    }

    // Bus handlers only arrive between onResume and onPause; both handlers just read the dish's
    // totalPrice again.
    @Subscribe
    fun onDishOptionsSelectedEvent(event: DishOptionsSelectedEvent) {
        updateTotalPrice()
    }

    @Subscribe
    fun onRewardsChangedEvent(event: RewardsChangedEvent) {
        updateTotalPrice()
    }

    // Unregistering here mirrors the registration in onResume, so no event reaches a paused
    // screen.
    override fun onPause() {
        super.onPause()
        BusProvider.bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        BusProvider.bus.register(this)
    }

    // Saves the current, possibly changed, dish so quantity and selections survive recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("EXTRA_IS_PREVIEW", isPreview)
        outState.putBoolean("EXTRA_IS_OPEN", isOpen)
        outState.putBoolean("EXTRA_UPDATING_ORDER", isUpdating)
        outState.putSerializable("EXTRA_ORDER_DISH", dish)
        outState.putSerializable("EXTRA_RESTAURANT", restaurant)
        super.onSaveInstanceState(outState)
    }

    private fun addOnOffsetChangedListener() {
        // Example: app bar 600, toolbar 100, status bar 50 give a totalHeight of 450. The offset
        // runs from 0 to -450, so -225 gives a ratio of 0.5. A ratio of 1 means expanded: the
        // image is opaque and colors are at the white end. The totalHeight check prevents division
        // by zero.
        app_bar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val appBarHeight = appBarLayout.measuredHeight.toFloat()
            val toolbarHeight = toolbar.measuredHeight
            val totalHeight = appBarHeight - toolbarHeight - statusBarHeight

            if (totalHeight > 0) {
                val ratio : Float = (verticalOffset + totalHeight) / totalHeight
                image.alpha = ratio
                animateToolbarTitle(ratio)
                animateMenu(ratio)
            }
        })
    }

    // Checks run in order: guest gets the login dialog, a closed restaurant gets a toast, then
    // option errors get a toast. The order is only changed if all of them pass.
    private fun addToCart() {
        if(AppSession.Instance.isGuest) {
            LoginDialog(this).show()
            return
        }

        if (!isOpen) {
            BusProvider.bus.post(ToastMessageEvent(R.string.restaurant_closed))
            return
        }

        // A blank string means all option rules are met.
        val optionError = OptionsUtil.getOptionsError(this, dish.dishOptions)
        if (!optionError.isBlank()) {
            BusProvider.bus.post(ToastMessageEvent(optionError))
        } else {
            if (isRemoving()) {
                removeOrderDish()
            } else {
                createOrUpdateOrderDish()
            }
        }
    }

    private fun createOrUpdateOrderDish() {
        // On success the screen closes with a result and logs the selection. A network failure
        // shows the retry view, whose refresh calls this method again.
        OrderManager.add(this, restaurant, dish, object : NetworkObserver<OrderModel>(showProgress = true, switchableProgressBar = this@DishDetailsActivity) {
            override fun onSuccess(response: OrderModel) {
                hideNetworkError()
                finishResultOK()
                AnalyticsTracker.trackDishSelected(dish, true)
            }

            // A non-network failure only restores the list, and the screen stays open for another
            // attempt.
            override fun onFailure() {
                hideNetworkError()
            }

            override fun onNetworkFailure(message: String) {
                showNetworkError { createOrUpdateOrderDish() }
            }
        })
    }

    private fun removeOrderDish() {
        // Same flow as createOrUpdateOrderDish, without the analytics call.
        OrderManager.remove(this, dish, object : NetworkObserver<OrderModel>(showProgress = true, switchableProgressBar = this@DishDetailsActivity) {
            override fun onSuccess(response: OrderModel) {
                hideNetworkError()
                finishResultOK()
            }

            override fun onFailure() {
                hideNetworkError()
            }

            override fun onNetworkFailure(message: String) {
                showNetworkError { removeOrderDish() }
            }
        })
    }

    private fun decreaseQuantity() {
        if (canSubtract()) {
            dish.decrementQuantity()
            updateQuantityText()
            updateTotalPrice()
        }
        // Runs even when nothing changed, so the button always matches canSubtract.
        updateSubtractStatus()
    }

    private fun finishResultOK() {
        val intent = Intent()
        // The changed dish is returned under the same key the launch used.
        intent.putExtra("EXTRA_ORDER_DISH", dish)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun incrementQuantity() {
        dish.incrementQuantity()
        // The tip is posted only when the quantity crosses to exactly 2 on promo pricing, not on
        // every later increment.
        if (dish.quantity == 2 && dish.prices?.isUsingPromo == true) {
            BusProvider.bus.post(ToastMessageEvent(R.string.rewards_redeem_count_tips))
        }

        updateQuantityText()
        updateTotalPrice()
        // After an increment the quantity is at least 2, or at least 1 while updating, so
        // canSubtract holds and the button can be enabled directly.
        subtract.isEnabled = true
    }

    // Undoes showNetworkError and also hides the loading spinner.
    override fun hideNetworkError() {
        empty_swipe_refresh.visibility = View.GONE
        list.visibility = View.VISIBLE
        progress_bar.visibility = View.GONE
    }

    private fun loadDishDetails() {
        val service = RestaurantService.Factory.create()
        // A dishId of 0 falls back to the dish's own id.
        val dishId = if (dish.dishId != 0) dish.dishId else dish.id
        // The request is made on the io scheduler and its result is handled on the main thread. It
        // fails after 10 units of Timeouts.timeUnit.
        service.restaurantDishDetail(restaurant.id, dishId)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<OrderDish>(showProgress = true, progressBarView = progress_bar) {
                    override fun onSuccess(response: OrderDish) {
                        hideNetworkError()
                        // The merge comes before setData so the screen keeps the local quantity
                        // and prices rather than server defaults.
                        dish = mergeDish(response)
                        setData()
                        setOptionsListAdapter()
                        add.isEnabled = true
                    }

                    override fun onFailure() {
                        hideNetworkError()
                    }

                    override fun onNetworkFailure(message: String) {
                        showNetworkError { loadDishDetails() }
                    }
                })
    }

    private fun updateQuantityText() {
        // The ticker animates between old and new digits.
        quantity.text = dish.quantity.toString()
        if (!isUpdating) return
        // Only while updating does the label switch between remove and update as the quantity
        // crosses zero.
        if (isRemoving()) {
            add.setText(R.string.remove_dish)
        } else {
            add.setText(R.string.label_update_order)
        }
    }

    private fun updateSubtractStatus() {
        subtract.isEnabled = canSubtract()
    }

    private fun updateTotalPrice() {
        val totalPrice = dish.totalPrice
        // totalPrice is computed by OrderDish and formatted in the dish's own currency.
        total_price.text = CurrencyUtil.formatCurrency(totalPrice, dish.currency)
    }

    // Copies price type, ids, quantity and special request from the current dish onto the server
    // response, then carries over option selections by id. The response object becomes the new
    // dish.
    private fun mergeDish(orderDish: OrderDish): OrderDish {
        orderDish.priceType = dish.priceType
        // Server prices are kept only when there are no local prices.
        if (dish.prices != null) orderDish.prices = dish.prices
        orderDish.dishId = dish.dishId
        orderDish.id = dish.id
        orderDish.quantity = dish.quantity
        orderDish.specialRequest = dish.specialRequest

        dish.dishOptions?.forEach {
            selectOption(orderDish, it)
        }

        return orderDish
    }

    // Marks as selected every option, in any category, that the passed category has selected.
    private fun selectOption(orderDish: OrderDish, category: DishOptionCategory) {
        // The inner it shadows the category parameter's lambda name. Categories with null option
        // lists are skipped, and this method only sets options selected, never unselects them.
        orderDish.dishOptions?.forEach {
            if (it.options != null) {
                val options = it.options!!.filter { it.id in category.selectedOptions }
                for (option in options) {
                    option.isSelected = true
                }
            }
        }
    }

    // The swipe refresh is shown but stopped at once; pulling it or using the empty view's retry
    // runs onRefresh.
    override fun showNetworkError(onRefresh: () -> Unit) {
        empty.showNoInternetView(onRefresh)
        empty_swipe_refresh.visibility = View.VISIBLE
        empty_swipe_refresh.setOnRefreshListener(onRefresh)
        empty_swipe_refresh.isRefreshing = false
        list.visibility = View.GONE
        progress_bar.visibility = View.GONE
    }

    // The black close vector is recreated on each scroll step and tinted with the blended color,
    // so the icon follows the title's color.
    private fun animateMenu(fraction: Float) {
        val evaluatedColor = getColour(fraction)

        val back = VectorDrawableCompat.create(resources, R.drawable.ic_close_black, null)
        back?.setColorFilter(evaluatedColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(back)
    }

    private fun animateToolbarTitle(fraction: Float) {
        val evaluatedColor = getColour(fraction)
        toolbar_title.setTextColor(evaluatedColor)
    }

    // A fraction of 0 gives menu_black and 1 gives menu_white; values in between blend each ARGB
    // channel linearly, so 0.5 is the midpoint of the two.
    private fun getColour(fraction: Float): Int {
        val mWhiteValue: Int = ContextCompat.getColor(this, R.color.menu_white)
        val mBlackValue: Int = ContextCompat.getColor(this, R.color.menu_black)
        return ArgbEvaluator().evaluate(fraction, mBlackValue, mWhiteValue) as Int
    }
}
