/*
 * Holds a dish's regular price and optional promotional price as read by Gson, and derives the
 * price to charge, the promo's point cost and the amount saved.
 */
package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DishPrices(
    @SerializedName("Regular")
    val regular: Price,
    @SerializedName("Promo")
    val promo: Price?
) : Serializable {

    /**
     * Not a constructor property, so it is left out of the data class's equals, hashCode and copy,
     * and starts false.
     */
    var isUsingPromo: Boolean = false

    /**
     * Falls back to the regular price when the flag is set but no promo exists.
     */
    val total: Float
        get() {
            if (isUsingPromo && promo != null) {
                return promo.price
            }
            return regular.price
        }

    /**
     * Reports the promo's points whether or not the promo is in use.
     */
    val promoCost: Int
        get() {
            if (promo != null) {
                return promo.points
            }
            return 0
        }

    val savedAmount: Float
        get() {
            return regular.price - (promo?.price ?: 0F)
        }

    /**
     * As an inner class, each Price keeps a reference to its enclosing DishPrices.
     */
    inner class Price(
        @SerializedName("Type")
        val type: String,
        @SerializedName("Price")
        val price: Float,
        @SerializedName("Points")
        val points: Int
    ) : Serializable

    companion object {
        const val TYPE_FULL = "full"
        const val TYPE_PARTIAL = "partial"
    }
}
