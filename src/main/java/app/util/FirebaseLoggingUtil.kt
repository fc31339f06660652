/*
 * Gives callers one method per event, each taking a Context plus that event's details. Methods
 * that carry data, such as a restaurant id, point amount or category name, put it in a new Bundle
 * and pass it with a fixed event name to the private logEvent; events without data pass an empty
 * Bundle, and a further group of methods has empty bodies. Since logEvent's body is empty too, no
 * call here stores or sends anything and the Context is never read; the class-level @Suppress
 * silences the resulting unused-parameter warnings.
 */
package app.util

import android.content.Context
import android.os.Bundle

@Suppress("UNUSED_PARAMETER")
class FirebaseLoggingUtil {
    companion object {
        /**
         * This and the eight methods after it, through logActivity, have empty bodies, so their
         * arguments, including defaults, go nowhere.
         */
        fun logQueryEvent(context: Context, query : String) {
        }

        fun logValueEvent(context: Context, value : Double?, name : String?) {
        }

        fun logGenericEvent(context: Context) {
        }

        /**
         * Defaults of null let callers name only the values they have, e.g. name and value alone.
         */
        fun logEventWithValues(context: Context, name: String? = null, value : Double? = null,
                               currency : String? = null, price : Double? = null,
                               quantity : Double? = null, item : String? = null) {
        }

        fun logSelectItem(context: Context, itemId: String, itemName: String, itemCategory: String, index: Long,
                          price: Double?, brand: String?, variant: String?) {
        }

        fun logAddItem(context: Context, itemId: String, itemName: String, itemCategory: String, index: Long,
                       price: Double?, brand: String?, variant: String?) {
        }

        fun logAddToCart(context: Context, itemId: String, itemName: String?, itemCategory: String, quantity: Int,
                         price: Float, currency: String, placeId: String?) {
        }

        fun logRemoveFromCart(context: Context, itemId: String, itemName: String?, itemCategory: String, quantity: Int,
                              price: Float, currency: String, placeId: String?) {
        }

        fun logActivity(context: Context) {
        }

        fun logReOrder(context: Context, restaurantId : Int) {
            // Each event with data gets a fresh Bundle under a snake_case key; restaurant_id is
            // shared with logViewRestaurant.
            val params = Bundle()
            params.putInt("restaurant_id", restaurantId)
            logEvent(context, "cds_re_order", params)
        }

        fun logRedeemReward(context: Context, pointAmount: Int) {
            val params = Bundle()
            params.putInt("point_amount", pointAmount)
            logEvent(context, "cds_redeem_reward", params)
        }

        fun logViewRestaurant(context: Context, restaurantId: Int) {
            val params = Bundle()
            params.putInt("restaurant_id", restaurantId)
            logEvent(context, "cds_view_restaurant", params)
        }

        fun logSearchCategory(context: Context, categoryName: String) {
            val params = Bundle()
            params.putString("category_name", categoryName)
            logEvent(context, "cds_search_category", params)
        }

        /**
         * Every caller passes a non-null Bundle, an empty one when the event carries no data.
         */
        private fun logEvent(context: Context, name: String, params : Bundle?) {
            // Intentionally does nothing.
        }

        fun logCancelAndContactRestaurant(context: Context) {
            // This and each method below send only a fixed cds_ event name with an empty Bundle.
            logEvent(context, "cds_cancel_and_contact_restaurant", Bundle())
        }

        fun logCallRestaurant(context: Context) {
            logEvent(context, "cds_call_restaurant", Bundle())
        }

        fun logCancelOrder(context: Context) {
            logEvent(context, "cds_cancel_order", Bundle())
        }

        fun logDynamicLinkOpen(context: Context) {
            logEvent(context, "cds_dynamic_link_open", Bundle())
        }

        fun logFirstOpen(context: Context) {
            logEvent(context, "cds_first_open", Bundle())
        }

        fun logMakeReferral(context: Context) {
            logEvent(context, "cds_make_a_referral", Bundle())
        }

        fun logMapView(context: Context) {
            logEvent(context, "cds_map_view", Bundle())
        }

        fun logNotificationOpen(context: Context) {
            logEvent(context, "cds_notification_open", Bundle())
        }

        fun logPickUpFromMenu(context: Context) {
            // The two pick-up events differ only in the screen named in the event.
            logEvent(context, "cds_pick_up_for_a_friend_from_menu_screen", Bundle())
        }

        fun logPickUpFromOrderSummary(context: Context) {
            logEvent(context, "cds_pick_up_for_a_friend_from_order_summary", Bundle())
        }

        fun logReferralApplied(context: Context) {
            logEvent(context, "cds_referral_applied", Bundle())
        }

        fun logRegisterThroughReferral(context: Context) {
            logEvent(context, "cds_register_through_referral", Bundle())
        }

        fun logViewRestaurantInfo(context: Context) {
            logEvent(context, "cds_view_restaurant_info", Bundle())
        }
    }
}
