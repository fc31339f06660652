/*
 * One customer's share of an order as Gson reads it, plus derived values: how many dishes, whether
 * a rating exists, the formatted subtotal and the image URL.
 */
package com.dordario.clickdishes.models.order

import android.content.Context
import app.util.CurrencyUtil
import com.dordario.clickdishes.models.ImageSet
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One customer's part of an order: the host, or the signed-in user.
 */
class OrderCustomer(
    @SerializedName("CustomerId") val customerId: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("ImageSet") private val imageSet: ImageSet?,
    @SerializedName("Dishes") val dishes: List<OrderDish>?,
    @SerializedName("Rating") val rating: Float,
    @SerializedName("RatingMessage") val ratingMessage: String?,
    @SerializedName("Subtotal") private val subtotal: Float
) : Serializable {

    /**
     * Adds quantities, not lines: lines of 2 and 3 give 5, and null dishes give 0.
     */
    val quantityCount: Int get() = dishes?.sumOf { it.quantity } ?: 0

    /**
     * A rating of 0, which OrderModel's secondary constructor also sets, means not rated yet.
     */
    fun hasRated(): Boolean = rating > 0f

    /**
     * The currency may be null; formatting is left wholly to CurrencyUtil.
     */
    fun getFormattedSubtotal(currency: String?): String = CurrencyUtil.formatCurrency(subtotal, currency)

    fun getImageUrl(context: Context): String? = imageSet?.getImageUrl(context)
}
