package com.dordario.clickdishes.network.request

import com.dordario.clickdishes.models.order.OrderDish
import com.google.gson.annotations.SerializedName

/**
 * A dish as it goes into an order. orderItemId names the order's line when it is updated; dishId
 * falls back to id for a dish taken straight from the menu, whose dishId is 0.
 */
class AddDishRequest(dish: OrderDish) {
    @SerializedName("customerId")
    var customerId: Int? = null
        private set

    @SerializedName("orderItemId")
    val orderItemId = dish.id

    @SerializedName("dishId")
    val dishId = if (dish.dishId != 0) dish.dishId else dish.id

    @SerializedName("quantity")
    val quantity = dish.quantity

    @SerializedName("options")
    val options = dish.dishOptionIds ?: dish.optionIds

    @SerializedName("specialRequest")
    val specialRequest = dish.specialRequest

    @SerializedName("priceType")
    val priceType = dish.priceType

    constructor(customerId: Int, dish: OrderDish) : this(dish) {
        this.customerId = customerId
    }
}
