package com.dordario.clickdishes.models.payment

import android.content.Context
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A saved card, known by its brand and last four digits; dataKey names it to the payment vault.
 * Google Pay is listed as a card of its own.
 */
class CreditCard(
    @SerializedName("Id") val id: Int,
    @SerializedName("DataKey") val dataKey: String,
    @SerializedName("Brand") val brand: String,
    @SerializedName("Last4") val last4: String,
    @SerializedName("IsDefault") var isDefault: Boolean,
    @SerializedName("IsGooglePay") val isGooglePay: Boolean = false
) : Serializable {

    val isJCB: Boolean get() = brand.equals("JCB", ignoreCase = true)

    /**
     * No brand artwork is shipped, so the layout's own icon stays.
     */
    val templateDrawable: Int? get() = null

    fun getDrawable(): Int? = templateDrawable

    fun getDescription(context: Context): String = if (isGooglePay) GOOGLE_PAY else "$brand •••• $last4"

    fun getCardNumber(context: Context): String = if (isGooglePay) GOOGLE_PAY else "•••• •••• •••• $last4"

    companion object {
        private const val GOOGLE_PAY = "Google Pay"

        fun getGooglePay(selected: Boolean): CreditCard = CreditCard(0, "", GOOGLE_PAY, "", selected, true)
    }
}
