/*
 * Keeps one process-wide current order and sends each order operation to the server through
 * OrderService as RxJava observables. Each network method builds its request from the stored order
 * or from its arguments, plus the session customer id. It applies a 10-unit timeout in
 * Timeouts.timeUnit, subscribes on the io scheduler and delivers to the caller's NetworkObserver
 * on the Android main thread. The network methods never assign the server's result back into the
 * order property; it changes only through its setter or clearOrder. The setter posts an
 * ActiveOrderEvent when the new order reports a change against the previous one. add routes a dish
 * to create, replace, update or append, depending on the stored order.
 */
package app.data

import android.content.Context
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.events.ActiveOrderEvent
import app.events.BusProvider
import shared.tools.logging.Logger
import app.util.FirebaseLoggingUtil
import com.dordario.clickdishes.models.order.AlipayOrder
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.order.OutgoingOrderCustomer
import com.dordario.clickdishes.models.order.WeChatPayOrder
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.AddDishRequest
import com.dordario.clickdishes.network.request.AlipayOrderRequest
import com.dordario.clickdishes.network.request.OrderRequest
import com.dordario.clickdishes.network.request.SendOrderRequest
import com.dordario.clickdishes.network.request.UpdateOrderRequest
import com.dordario.clickdishes.network.response.RewardsResponse
import com.dordario.clickdishes.network.service.BaseService
import com.dordario.clickdishes.network.service.OrderService
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.notification.NotificationHelper
import com.dordario.clickdishes.ui.orders.renderers.PickupTime
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * As a Kotlin object, this holds a single instance, so every field below is shared by all callers
 * in the process.
 */
object OrderManager {
    /**
     * Only clearOrder touches this: it disposes it and resets it to null.
     */
    private var orderSubscriber: Disposable? = null
    var order: OrderModel? = null
        /**
         * Both accessors are renamed to order() on the JVM so they don't clash with the explicit
         * getOrder() and setOrder() functions below, which have the same JVM signatures as the
         * default accessors.
         */
        @JvmName("order") get
        @JvmName("order") set(order) {
            // isChanged and setTip both receive the previous value (field) before it is
            // overwritten, since it is lost afterwards. When null is assigned, changed stays
            // false, so clearing the order never posts an ActiveOrderEvent.
            var changed = false
            if (order != null) {
                changed = order.isChanged(field)
                order.setTip(field)
            }

            // This runs only on a non-null new order, after setTip and before the new value is
            // stored.
            order?.restoreSpecialRequest()

            field = order

            //only announce the order when it differs from the previous one
            if (changed){
                BusProvider.bus.post(ActiveOrderEvent())
            }
        }

    fun getOrder(): OrderModel? = order

    fun setOrder(order: OrderModel?) {
        this.order = order
    }

    /**
     * currentOrder, getOrder and getActiveOrder all return the same stored order.
     */
    val currentOrder: OrderModel? get() = order

    fun getActiveOrder(): OrderModel? = order

    /**
     * placeOrder, createAlipayRequest and createWeChatPayRequest copy this into the stored order
     * only when its orderId matches that order's id.
     */
    var orderScheduleTimeInfo: PickupTime? = null
    var hostSpecialRequestPair: Pair<Int, String>? = null
    /**
     * clearOrder resets this to false, so a new order starts with the alert unshown.
     */
    var hasShownRewardsAlert: Boolean = false 

    fun isEmpty(): Boolean {
        return order == null
    }

    /**
     * The getter is renamed to guest() because the isGuest() function below would otherwise have
     * the same JVM name. With no stored order, the result is false.
     */
    @get:JvmName("guest")
    val isGuest: Boolean
        get() = if (order != null) {
            order!!.isGuest
        } else false

    fun isGuest(): Boolean = isGuest

    override fun toString(): String {
        return "{ OrderManager: order: $order }"
    }

    /**
     * add calls this when the stored order already contains the dish. With no stored order it
     * returns without logging or calling the callback. The add-to-cart event is logged before the
     * request is sent, so it is recorded even if the request fails.
     */
    private fun updateDish(
        context: Context,
        dish: OrderDish,
        callback: NetworkObserver<OrderModel>
    ) {
        if (order == null) {
            return
        }
        FirebaseLoggingUtil.logAddToCart(
            context,
            dish.id.toString(),
            dish.name,
            dish.categoryId.toString(),
            dish.quantity,
            dish.price,
            dish.currency,
            order!!.restaurant.address.placeId
        )
        // The URL uses the session customer's id, while the body carries the whole dish, including
        // its quantity.
        val getResponse = OrderService.Factory.create().orderUpdateDish(
            AppSession.Instance.customer.id,
            order!!.id,
            AddDishRequest(dish)
        )

        // If no response arrives within 10 units of Timeouts.timeUnit, RxJava signals a
        // TimeoutException to the callback's error path.
        getResponse.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }

    fun convertToSoloOrder(
        order: OrderModel? = this.order,
        observer: NetworkObserver<OrderModel>
    ) {
        // Returns without calling the observer when there is no order.
        if (order == null) {
            return
        }

        // The session customer's id is used, not a customer taken from the order.
        convertDraftOrPendingOrderToSoloOrder(order.id, AppSession.Instance.customer.id, observer)
    }


    /**
     * Unlike updateDish, the request body names the order's currentUser customerId, while the URL
     * still uses the session customer's id. The return inside run exits addDish itself, because
     * let and run are inline. So with no current user, nothing is logged to analytics, no request
     * is sent and the callback is never called.
     */
    private fun addDish(
        context: Context,
        dish: OrderDish,
        callback: NetworkObserver<OrderModel>
    ) {
        order?.let { order ->
            val customerId = order.currentUser?.customerId
            customerId ?: run {
                Logger.log("Could not find customer in order.")
                return
            }
            FirebaseLoggingUtil.logAddToCart(
                context,
                dish.id.toString(),
                dish.name,
                dish.categoryId.toString(),
                dish.quantity,
                dish.price,
                dish.currency,
                order.restaurant.address.placeId
            )
            val addDishResponse = OrderService.Factory.create().orderAddDish(
                AppSession.Instance.customer.id,
                order.id,
                AddDishRequest(customerId, dish)
            )
            addDishResponse.timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback)
        }
    }

    /**
     * This mutates the stored order's scheduledTime, so later reads of order also see the
     * schedule. With no stored order, the callback is never called.
     */
    fun createWeChatPayRequest(callback: NetworkObserver<WeChatPayOrder>) {
        if (order != null) {
            val id = order!!.id
            // The stored schedule is applied only when its orderId equals this order's id;
            // otherwise the order is sent unchanged.
            orderScheduleTimeInfo?.let { scheduleTime ->
                if (id == scheduleTime.orderId) {
                    order!!.scheduledTime = scheduleTime
                }
            }
            val request = AlipayOrderRequest(order!!)
            val observable = OrderService.Factory.create().createWeChatPayOrder(order!!.id, request)
            observable.timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback)
        }
    }

    /**
     * This sends a fresh OrderModel for the session customer; dish may be null, which creates an
     * order with no dish. The server's reply goes only to observer and is not stored here.
     */
    fun create(
        restaurantId: Int,
        generateJoinLink: Boolean = false,
        joinToken: String? = null,
        dish: OrderDish? = null,
        observer: NetworkObserver<OrderModel>
    ) {
        val customer = AppSession.Instance.customer
        val order = OrderModel(customer, restaurantId)
            val customerDishes = OutgoingOrderCustomer(customer, dish)
            val request = OrderRequest(order, 1, customerDishes, generateJoinLink, joinToken)
        val service = OrderService.Factory.create()
        val response =
            service.createOrder(customer.id, request)
        response.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * This is the same as the single-dish overload, but it spreads the array into
     * OutgoingOrderCustomer's varargs. A named argument dish or dishes picks the overload.
     */
    fun create(
        restaurantId: Int,
        generateJoinLink: Boolean = false,
        joinToken: String? = null,
        dishes: Array<OrderDish>,
        observer: NetworkObserver<OrderModel>
    ) {
        val customer = AppSession.Instance.customer
        val customerDishes = OutgoingOrderCustomer(customer, *dishes)
        val order = OrderModel(customer, restaurantId)
        val request = OrderRequest(order, 1, customerDishes,generateJoinLink, joinToken)
        val service = OrderService.Factory.create()
        val response =
            service.createOrder(customer.id, request)
        response.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * Unlike the other methods, a missing order throws IllegalStateException instead of returning
     * silently. The service comes from BaseService.getClient(true) rather than
     * OrderService.Factory.
     */
    fun updateDelivery(
        deliveryId: String?,
        callback: NetworkObserver<OrderModel>
    ) {
        var order = order
        if (order == null) {
            throw IllegalStateException("Can not update a null order.")
        }
        val customerId = AppSession.Instance.customer.id
        val request = UpdateOrderRequest(deliveryId)
        val observable =
            BaseService.getClient(true).create(OrderService::class.java).updateDeliveryId(customerId, order.id, request)
        observable.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }

    fun convertToSoloOrder(orderId: Int, customerId: Int, callback: NetworkObserver<OrderModel>) =
        convertDraftOrPendingOrderToSoloOrder(orderId, customerId, callback)

    /**
     * Only the order id is sent; no customer id is part of this call.
     */
    fun makeOrderJoinable(
        orderID: Int,
        callback: NetworkObserver<OrderModel>
    ) {
        val response = OrderService.Factory.create().makeOrderJoinable(orderID)
        response.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }

    fun convertDraftOrPendingOrderToSoloOrder(
        orderId: Int,
        customerId: Int,
        callback: NetworkObserver<OrderModel>
    ) {
        // Local notifications are cancelled before the request is made, so they are gone even if
        // the conversion fails.
        NotificationHelper.cancelOrderNotifications(orderId)
        val observable = OrderService.Factory.create().orderConvertToSolo(customerId, orderId)
        observable.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }

    /**
     * Example: the stored order is for restaurant 5 and a dish from restaurant 7 arrives. The
     * stored order is cleared, with no bus event, and a new order is created for restaurant 7. If
     * no order is stored, a null dish still creates an empty order. If an order exists, a null
     * dish does nothing and the callback is never called.
     */
    fun add(
        context: Context,
        restaurant: Restaurant,
        dish: OrderDish?,
        callback: NetworkObserver<OrderModel>
    ) {
        if (order == null) {
            create(restaurant.id, dish = dish, observer = callback)
            return
        }

        if (dish == null) {
            return
        }

        if (order!!.restaurantId != restaurant.id) {
            Logger.log("Restaurant ID mismatch. Creating new order.")
            clearOrder()
            create(restaurant.id, dish = dish, observer = callback)
            return
        }

        if (this.order!!.contains(dish, false)) {
            updateDish(context, dish, callback)
        } else {
            addDish(context, dish, callback)
        }
    }

    fun remove(context: Context, item: OrderDish, callback: NetworkObserver<OrderModel>) {
        if (order == null) {
            return
        }
        // The order id is read before logging, and the dish is removed by item.id alone.
        val orderId = order!!.id
        FirebaseLoggingUtil.logRemoveFromCart(
            context,
            item.id.toString(),
            item.name,
            item.categoryId.toString(),
            item.quantity,
            item.price,
            item.currency,
            order!!.restaurant.address.placeId
        )
        val customerId = AppSession.Instance.customer.id
        val getResponse = OrderService.Factory.create().orderRemoveDish(customerId, orderId, item.id)
        getResponse.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }

    /** Deletes a draft order found on the server, or cancels a sent one. */
    fun remove(order: OrderModel, callback: NetworkObserver<Unit>) = cancel(order, callback)

    /**
     * As an operator, this can be called as OrderManager[id, callback]. A null id or an id of 0 or
     * below is logged, and the callback is never called.
     */
    operator fun get(
        id: Int?,
        callback: NetworkObserver<OrderModel>
    ) {
        if (id == null) {
            Logger.log("Order id cannot be null.")
            return
        }

        if (id <= 0) {
            Logger.log("Order id cannot be 0.")
            return
        }
        val getResponse = OrderService.Factory.create().getOrder(AppSession.Instance.customer.id, id)

        getResponse.timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)

        // This rewards fetch runs independently of the order fetch, so the two can complete in
        // either order. Its result goes to RewardsObserver, not to callback.
        val rewardsObservable = UserService.Factory.create()
            .getRewards(AppSession.Instance.customer.id)

        rewardsObservable.timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RewardsObserver())
    }

    fun clearOrder() {
        if (orderSubscriber != null) {
            orderSubscriber!!.dispose()
        }
        orderSubscriber = null
        hasShownRewardsAlert = false
        // This goes through the setter, which posts no event for null.
        order = null
    }

    /**
     * Cancels the given order, or deletes it while it is still a draft.
     *
     * @param order  The order to be cancelled
     */
    fun cancel(order: OrderModel? = this.order, observer: NetworkObserver<Unit>){
        // Without an order, nothing is cancelled and the observer is not called.
        if (order == null) {
            return
        }
        //If exists, cancel order notification
        NotificationHelper.cancelOrderNotifications(order.id)
        val orderService = OrderService.Factory.create()
        // The submission is tracked with false before the request is sent, whatever its outcome.
        AnalyticsTracker.trackOrderSubmitted(order, false)

        // Example: orderStatus "draft" calls orderDelete; any other status, null included, calls
        // orderCancel.
        val observable =
            if ("draft" == order.orderStatus) orderService.orderDelete(AppSession.Instance.customer.id, order.id)
            else orderService.orderCancel(AppSession.Instance.customer.id, order.id)

        observable
            .timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * This mirrors createWeChatPayRequest, including writing the matching schedule into the stored
     * order, but it calls createAlipayOrder.
     */
    fun createAlipayRequest(callback: NetworkObserver<AlipayOrder>) {
        if (order != null) {
            val id = order!!.id
            orderScheduleTimeInfo?.let { scheduleTime ->
                if (id == scheduleTime.orderId) {
                    order!!.scheduledTime = scheduleTime
                }
            }
            val request = AlipayOrderRequest(order!!)
            val observable = OrderService.Factory.create().createAlipayOrder(order!!.id, request)
            observable.timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback)
        }
    }

    fun placeOrder(
        token: String? = null,
        observer: NetworkObserver<OrderModel>
    ) {
        if (order != null) {
            val id = order!!.id
            // The schedule is written into the stored order before the payment check, so it stays
            // set even when the method returns early.
            orderScheduleTimeInfo?.let { scheduleTime ->
                if (id == scheduleTime.orderId) {
                    order!!.scheduledTime = scheduleTime
                }
            }
            val id2 = AppSession.Instance.customer.id
            //If not free, must have payment
            if (token == null && !order!!.isFree) {
                return
            }

            // The submission is tracked with true before the request is sent, whatever its
            // outcome.
            AnalyticsTracker.trackOrderSubmitted(order!!, true)
            val request = SendOrderRequest(order!!, token)
            val observable = OrderService.Factory.create().orderGnGSend(id2, order!!.id, request)
            observable.timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }
    }

    /**
     * With no stored order, this returns false. Note that it passes true to the order's contains,
     * while add passes false.
     */
    fun contains(item: OrderDish): Boolean {
        return if (order == null) {
            false
        } else order!!.contains(item, true)
    }

    /** Stores the reward points of the response in the session. */
    class RewardsObserver : NetworkObserver<RewardsResponse>(false) {
        /**
         * super.onSuccess runs first, then the points from the response replace those in the
         * session's rewards.
         */
        override fun onSuccess(response: RewardsResponse) {
            super.onSuccess(response)
            AppSession.Instance.rewards.setPoints(response.points)
        }

    }
}
