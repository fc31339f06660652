package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One choice in an option category; value is what it adds to the dish's price.
 */
data class CategoryOption(
    @SerializedName("Id") val id: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("Value") val value: Float,
    @SerializedName("SoldOut") private val soldOut: Int = 0
) : Serializable {
    @SerializedName("Selected")
    var isSelected: Boolean = false

    fun isSoldOut(): Boolean = soldOut == 1
}
