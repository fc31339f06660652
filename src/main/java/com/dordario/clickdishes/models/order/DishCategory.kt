package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A menu section.
 */
class DishCategory(
    @SerializedName("Title") val title: String,
    @SerializedName("Description") val description: String?,
    @SerializedName("Dishes") val dishes: List<OrderDish>?
) : Serializable
