package app.events

import com.dordario.clickdishes.models.restaurant.Restaurant

/**
 * list defaults to empty, so events that carry no restaurants can omit it or pass null.
 */
class RestaurantLoadEvent (val status: RestaurantLoadStatus,
                           list: List<Restaurant>? = ArrayList(),
                           val isShowProgress: Boolean,
                           val isForcedRefresh: Boolean) {

    val list: List<Restaurant> = list ?: ArrayList()

    /**
     * NETWORK_FAILURE is kept apart from FAILURE, so subscribers can tell them apart.
     */
    enum class RestaurantLoadStatus {
        SUCCESS,
        FAILURE,
        NETWORK_FAILURE,
        ALREADY_UPDATED
    }
}
