package app.events

import com.dordario.clickdishes.models.restaurant.Restaurant

/**
 * list defaults to empty, so events that carry no restaurants can omit it.
 */
class RestaurantLoadEvent (val status: Status,
                           val list: List<Restaurant> = ArrayList(),
                           val showProgress: Boolean,
                           val forcedRefresh: Boolean) {

    /**
     * NETWORK_FAILURE is kept apart from FAILURE, so subscribers can tell them apart.
     */
    enum class Status {
        SUCCESS,
        FAILURE,
        NETWORK_FAILURE,
        ALREADY_UPDATED
    }
}
