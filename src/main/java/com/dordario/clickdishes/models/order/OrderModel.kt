/*
 * Models one order both as the server returns it and as the app edits it locally. Gson fills the
 * fields through the no-arg constructor, so the declared defaults stand for keys the JSON leaves
 * out, while the secondary constructor builds a draft with a bare current user. Status flags
 * compare the raw orderStatus string. A pickup choice goes in through scheduledTime, whose setter
 * rewrites pickupTimeType and pickupTime, and a fresh server copy finds that choice again through
 * OrderManager. setTip and restoreSpecialRequest copy local choices onto a new copy of the same
 * order when they are called.
 */
package com.dordario.clickdishes.models.order

import app.data.OrderManager
import com.dordario.clickdishes.models.Customer
import com.dordario.clickdishes.models.ImageSet
import com.dordario.clickdishes.models.restaurant.BusinessHours
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.orders.renderers.PickupTime
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * An order as the server keeps it. Its status is one of draft, pending (sent, awaiting the
 * restaurant), accepted, preparing, ready, completed, rejected or canceled; the flags that depend on
 * the clock or on the other customers are the server's.
 */
class OrderModel() : Serializable {

    /**
     * Builds a local draft: id stays 0, restaurant stays uninitialized, and currentUser has no
     * dishes, no image, rating 0 and subtotal 0.
     */
    constructor(customer: Customer, restaurantId: Int) : this() {
        this.restaurantId = restaurantId
        this.currentUser = OrderCustomer(customer.id, customer.name, null, emptyList(), 0f, null, 0f)
    }

    /**
     * Stays 0 on a locally built order; isChanged, setTip, restoreSpecialRequest and the
     * scheduledTime fallback all match orders by this id.
     */
    @SerializedName("Id") var id: Int = 0
    @SerializedName("OrderStatus") val orderStatus: String? = null
    @SerializedName("ShortCode") val shortCode: String? = null
    @SerializedName("OrderDate") val orderDate: String? = null

    @SerializedName("RestaurantId") var restaurantId: Int = 0
    /**
     * Lateinit, so reading it before Gson or code sets it throws
     * UninitializedPropertyAccessException, as it does on an order made by the secondary
     * constructor.
     */
    @SerializedName("Restaurant") lateinit var restaurant: Restaurant
    @SerializedName("RestaurantName") val restaurantName: String? = null
    @SerializedName("RestaurantPhoneNo") val restaurantPhoneNo: String? = null
    @SerializedName("RestaurantCountryCode") val restaurantCountryCode: String? = null
    @SerializedName("RestaurantLatitude") val restaurantLatitude: Double = 0.0
    @SerializedName("RestaurantLongitude") val restaurantLongitude: Double = 0.0
    @SerializedName("RestaurantImageSet") val restaurantImageSet: ImageSet? = null
    @SerializedName("RestaurantScheduledOrderSupported") val restaurantScheduledOrderSupported: Int = 0
    @SerializedName("RestaurantBusinessHours") val restaurantBusinessHours: Array<BusinessHours>? = null

    /**
     * Because Gson goes through the no-arg constructor, a missing IsHost key reads as host and the
     * other flags read as false.
     */
    @SerializedName("IsHost") val isHost: Boolean = true
    @SerializedName("IsGuest") val isGuest: Boolean = false
    @SerializedName("IsScheduledOrder") val isScheduledOrder: Boolean = false
    @SerializedName("IsOutForDelivery") val isOutForDelivery: Boolean = false
    @SerializedName("IsLastMinute") val isLastMinute: Boolean = false
    @SerializedName("IsHostUnavailable") val isHostUnavailable: Boolean = false
    @SerializedName("IsInvalidPickupTime") val isInvalidPickupTime: Boolean = false
    @SerializedName("IsCancellable") val isCancellable: Boolean = false
    @SerializedName("IsModifiable") val isModifiable: Boolean = false

    /**
     * The scheduledTime setter writes "ASAP" or "SCHEDULED" here, and the matching UTC string or
     * null into pickupTime.
     */
    @SerializedName("PickupTimeType") var pickupTimeType: String? = null
    @SerializedName("PickupTime") var pickupTime: String? = null
    /**
     * Empty when absent; Restaurant.getEstimationTimeText turns an empty array into "".
     */
    @SerializedName("Estimation") val estimation: IntArray = intArrayOf()
    @SerializedName("RemainingPickupTime") val remainingPickupTime: Long = 0
    @SerializedName("TotalPickupTime") val totalPickupTime: Long = 0

    @SerializedName("GroupOrders") val groupOrders: List<GroupOrderModel>? = null
    @SerializedName("HostName") val hostName: String? = null
    @SerializedName("HostCustomer") val hostCustomer: OrderCustomer? = null
    @SerializedName("HostOrderId") val hostOrderId: Int? = null
    @SerializedName("GroupSendExpiryDate") val groupSendExpiryDate: String? = null
    @SerializedName("JoinDeepLink") var joinDeepLink: String? = null

    @SerializedName("DeliveryTenantId") val deliveryId: String? = null
    @SerializedName("DeliveryInfo") val deliveryInfo: DeliveryInfo? = null
    @SerializedName("RejectionInfo") val rejectionInfo: RejectionInfo? = null

    /**
     * Null unless the server sends it or the secondary constructor sets it.
     */
    @SerializedName("CurrentUser") var currentUser: OrderCustomer? = null
    /**
     * isEmpty, isChanged, contains and containsPromo all read these lines.
     */
    @SerializedName("CartItems") val cartItems: List<OrderDish> = emptyList()

    @SerializedName("TotalCost") val totalCost: Double? = null
    @SerializedName("TaxAmount") private val taxAmount: Double? = null
    @SerializedName("Currency") val currency: String? = null
    @SerializedName("PromoCodeId") val promoCodeId: Int? = null
    @SerializedName("SpecialRequest") var specialRequest: String? = null

    /**
     * Chosen here and sent with the order, so a refresh from the server keeps it (setTip).
     */
    var tipAmount: Float? = null

    /**
     * Setting a chosen time makes the order a scheduled one with that time in UTC ISO form; a
     * choice of ASAP (no time selected) makes it ASAP again. A copy of the order from the server
     * has the choice that OrderManager keeps for its id.
     */
    @Transient
    var scheduledTime: PickupTime? = null
        get() = field ?: OrderManager.orderScheduleTimeInfo?.takeIf { it.orderId == id }
        set(value) {
            // The field is kept even for ASAP, so the getter returns this choice rather than the
            // one OrderManager holds.
            field = value
            // A time counts only when isTimeSelected is true; otherwise time is null and the order
            // goes back to ASAP.
            val time = value?.pickupTime?.takeIf { value.isTimeSelected }
            pickupTimeType = if (time == null) "ASAP" else "SCHEDULED"
            // Null for ASAP, which clears any scheduled time set before.
            pickupTime = time?.let {
                // Writes UTC with a literal Z in a US locale for ASCII digits; for example, a
                // pickup at 12:30 local time in UTC+8 gets 04:30:00.000Z as its time part.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(it.time)
            }
        }

    /**
     * Reads the same as scheduledTime, including the OrderManager fallback.
     */
    val currentScheduledInfo: PickupTime? get() = scheduledTime

    val isDraft: Boolean get() = orderStatus == "draft"
    val isPending: Boolean get() = orderStatus == "pending"
    val isAccepted: Boolean get() = orderStatus == "accepted"
    /**
     * Ready is counted as preparing here, whereas GroupOrderModel counts both as accepted.
     */
    val isPreparing: Boolean get() = orderStatus == "preparing" || orderStatus == "ready"
    val isCompleted: Boolean get() = orderStatus == "completed"
    val isRejected: Boolean get() = orderStatus == "rejected"
    val isEmpty: Boolean get() = cartItems.isEmpty()
    /**
     * Only an exact 0.0 total is free; a null total is not.
     */
    val isFree: Boolean get() = totalCost == 0.0

    /**
     * taxAmount is private, so this getter gives read-only access.
     */
    fun getTaxAmount(): Double? = taxAmount

    /**
     * Delivery is judged only by a present tenant id, not by deliveryInfo.
     */
    fun usingDelivery(): Boolean = deliveryId != null

    fun groupSendExpired(): Boolean {
        // Without an expiry date the group send never counts as expired.
        val expiry = groupSendExpiryDate ?: return false
        // Expired once no time is left, so exactly 0 ms already counts.
        return app.util.DateTimeUtil.millisecondsUntil(expiry) <= 0
    }

    /**
     * A different order, another status or other cart lines count as a change.
     */
    fun isChanged(previous: OrderModel?): Boolean =
        previous == null || previous.id != id || previous.orderStatus != orderStatus ||
            previous.cartItems.map { it.id to it.quantity } != cartItems.map { it.id to it.quantity }

    /**
     * Carries the tip over from the previous copy of the same order unless this copy already has
     * one; a null previous or a different id leaves the tip unchanged.
     */
    fun setTip(previous: OrderModel?) {
        if (previous != null && previous.id == id && tipAmount == null) tipAmount = previous.tipAmount
    }

    fun restoreSpecialRequest() {
        // Takes OrderManager's special request only when its order id matches this one; otherwise
        // specialRequest is left as it is.
        OrderManager.hostSpecialRequestPair?.let { if (it.first == id) specialRequest = it.second }
    }

    /**
     * With anyMatch, any line of the same dish counts; without it only the order line itself.
     */
    fun contains(dish: OrderDish, anyMatch: Boolean): Boolean =
        cartItems.any { if (anyMatch) it == dish else it.id != 0 && it.id == dish.id }

    /**
     * A line matches only if it equals the dish by OrderDish's own equality and is also flagged
     * isRewards.
     */
    fun containsPromo(dish: OrderDish): Boolean = cartItems.any { it == dish && it.isRewards }

    /**
     * Each nested Gson shape is Serializable, so an OrderModel that holds one can be serialized
     * too.
     */
    class DeliveryInfo(@SerializedName("MeetingPoint") val meetingPoint: MeetingPoint?) : Serializable

    class MeetingPoint(@SerializedName("Instructions") val instructions: String?) : Serializable

    class RejectionInfo(
        @SerializedName("Message") val message: String,
        @SerializedName("DishName") val dishName: String?
    ) : Serializable
}
