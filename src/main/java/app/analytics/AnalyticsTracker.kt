/*
 * Gathers the app's analytics entry points in one stateless object that callers invoke directly on
 * events such as a screen view, an order, a login or a rating. Only trackQuantity and
 * trackFeedbackEvent consult App.AppState.isTrackingEnabled() and return early when it reports
 * false. The other methods take their arguments and have empty bodies.
 */
package app.analytics

import android.annotation.SuppressLint
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.Location
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.github.stkent.amplify.tracking.interfaces.IEvent

/**
 * The lint suppression is placed on the object, so it covers every method below.
 */
@SuppressLint("InvalidAnalyticsName")
object AnalyticsTracker {

    //region Tracking methods

    fun trackAppOpen() {
    }

    fun trackScreenView() {
    }

    fun trackActivityView() {
    }

    fun trackSearch(query: String, results: Boolean) {
    }

    fun trackRestaurantFavorite(restaurant: Restaurant?) {
    }

    fun trackRestaurantView(restaurant: Restaurant?) {
    }

    fun trackDishView(item: OrderDish) {
    }

    fun trackOrderView(order: OrderModel) {
    }

    fun trackOrderSubmitted(order: OrderModel, success: Boolean) {
    }

    fun trackOrderCancel(order: OrderModel?) {
    }

    fun trackBrandTap(brand: String, success: Boolean) {
    }

    fun trackLocation(location: Location) {
    }

    fun trackToggle(value: Boolean) {
    }

    fun trackSelection(position: Int) {
    }

    fun trackShare(shareMethod: String) {
    }

    fun trackItemPrice(position: Int, name: String?, price: Float) {
    }

    fun trackRating(rating: Float) {
    }

    fun trackLogin(loginType: String, success: Boolean) {
    }

    fun trackLogout() {
    }

    fun trackSwitch(value: Boolean) {
    }

    fun trackDishSelected(item: OrderDish, value: Boolean) {
    }

    /**
     * Returns at once when tracking is disabled; otherwise derives the next quantity from value,
     * e.g. value 3 gives change 4, which matches the second test.
     */
    fun trackQuantity(value: Int) {
        if (!App.AppState.isTrackingEnabled())
            return

        // Example: value 0 gives change 1, which matches the first test.
        val change = value + 1
        // Values are computed but not used
        (change == 1).toString()
        (change == 4).toString()
    }

    fun trackFeedbackEvent(event: IEvent) {
        // When tracking is off, this returns before event.trackingKey is read.
        if (!App.AppState.isTrackingEnabled())
            return

        // Matching is exact and case-sensitive: the six listed keys go on to the formatting step
        // and any other key returns. Example: "USER_GAVE_POSITIVE_FEEDBACK" lowercases to
        // "user_gave_positive_feedback", becomes "user gave positive feedback" and capitalizes to
        // "User gave positive feedback".
        when(event.trackingKey) {
            "USER_GAVE_POSITIVE_FEEDBACK" -> {
            }
            "USER_INDICATED_POSITIVE_OPINION" -> {
            }
            "USER_DECLINED_POSITIVE_FEEDBACK" -> {
            }
            "USER_GAVE_CRITICAL_FEEDBACK" -> {
            }
            "USER_INDICATED_CRITICAL_OPINION" -> {
            }
            "USER_DECLINED_CRITICAL_FEEDBACK" -> {
            }
            else -> return
        }

        // Readable form of the tracking key; the result is not used
        event.trackingKey.toLowerCase().replace('_', ' ').capitalize()
    }

    //endregion
}
