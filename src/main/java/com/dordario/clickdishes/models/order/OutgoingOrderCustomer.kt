/*
 * Request body that pairs a customer id with dishes, each turned into an AddDishRequest.
 */
package com.dordario.clickdishes.models.order

import com.dordario.clickdishes.models.Customer
import com.dordario.clickdishes.network.request.AddDishRequest
import com.google.gson.annotations.SerializedName

/**
 * A customer and the dishes they start an order with.
 */
class OutgoingOrderCustomer(customer: Customer, vararg dishes: OrderDish) {
    @SerializedName("customerId")
    val customerId = customer.id

    @SerializedName("dishes")
    val dishes = dishes.map { AddDishRequest(it) }

    /**
     * A null dish gives an empty dishes list.
     */
    constructor(customer: Customer, dish: OrderDish?) : this(customer, *listOfNotNull(dish).toTypedArray())
}
