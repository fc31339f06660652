/*
 * An order line item read from JSON by Gson, which accepts several key spellings for the same
 * field and builds its prices either from a flat stored price or from a DishPrices breakdown plus
 * the selected option values. When prices is set, both totals multiply the per-unit price and the
 * option sum by quantity. priceType, isRewards and usingRewards share the promo flag on prices and
 * storedPriceType, and setting usingRewards updates both. equals matches entries across order item
 * ids and dish ids, and hashCode is constant to stay consistent with it.
 */
package com.dordario.clickdishes.models.order

import android.content.Context
import app.util.CurrencyUtil
import com.dordario.clickdishes.models.ImageSet
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrderDish(
    @SerializedName(value = "id", alternate = ["Id"]) var id: Int,
    @SerializedName("specialRequest") var specialRequest: String?,
    @SerializedName(value = "quantity", alternate = ["Quantity"]) var quantity: Int = 1,
    @SerializedName("options") var optionIds: ArrayList<Int>? = null,
    @SerializedName("Prices") var prices: DishPrices?,
    @SerializedName(value = "Price", alternate = ["TotalCost"]) var price: Float = 0f,
    @SerializedName("IsSent") var isSent: Int = 0,
    @SerializedName("CustomerId") var customerId: Int = 0,
    @SerializedName(value = "DishOptions", alternate = ["Options"]) var dishOptions: ArrayList<DishOptionCategory>? = null,
    @SerializedName("Currency") var currency: String = ""
) : Serializable {

    /**
     * Gives id 0, no special request, quantity 1 and no prices; every other field keeps its
     * declared default.
     */
    constructor() : this(0, null, 1, prices = null)

    @SerializedName("DishId") var dishId: Int = 0
    @SerializedName("CategoryId") var categoryId: Int = 0
    @SerializedName("TotalPoints") val points: Int = 0
    @SerializedName("HasRequiredOptions") private var requiredOptions: Int = 0
    @SerializedName("TotalSaved") val savedAmount: Float = 0f
    @SerializedName("ImageSet") private val imageSet: ImageSet? = null
    @SerializedName(value = "Image", alternate = ["ImageName"]) private var imageUrl: String = ""
    @SerializedName("Description") var description: String = ""
    @SerializedName("Name") var name: String = ""
    @SerializedName("SoldOut") private var soldOut: Int = 0
    @SerializedName("PriceType") private var storedPriceType: String? = null

    /**
     * Keeps only categories that are not required and have a selectedPrice above zero; a new list
     * is built on each read, and it is empty when dishOptions is null.
     */
    private val optionalExtras: ArrayList<DishOptionCategory>
        get() {
            val list = ArrayList<DishOptionCategory>()
            dishOptions?.let { options ->
                options.filter { !it.isRequired && it.selectedPrice > 0f }
                    .forEach { list.add(it) }
            }
            return list
        }

    /**
     * Adds the value of every selected option in every category, required or not, for a single
     * unit, so callers multiply it by quantity.
     */
    private val optionsTotal: Float
        get() {
            var total = 0f
            dishOptions?.let { options ->
                options.forEach { category ->
                    category.options?.let { categoryOptions ->
                        categoryOptions.filter { it.isSelected }
                            .forEach { total += it.value }
                    }
                }
            }
            return total
        }

    val dishOptionIds: ArrayList<Int>?
        get() = if (dishOptions == null) null else ArrayList<Int>().apply {
            dishOptions?.forEach { category ->
                addAll(category.selectedOptions)
            }
        }

    val optionalExtrasPrice: Float
        get() {
            var price = 0f
            optionalExtras.forEach { price += it.selectedPrice }
            return price
        }

    val optionalExtrasSize: Int get() = optionalExtras.size
    val priceFormatted: String get() = CurrencyUtil.formatCurrency(this.totalPrice, currency)
    val promoPointsCost: Int get() = prices?.promo?.points ?: 0
    val promoPriceFormatted: String get() = CurrencyUtil.formatCurrency(this.promoPrice, currency)
    val promoSavedAmount: String get() = CurrencyUtil.formatCurrency(prices?.savedAmount ?: 0f, currency)
    val totalPrice: Float
        get() = if (prices == null) price else (optionsTotal * quantity) + (prices!!.regular.price * quantity)

    val promoPrice: Float
        get() = if (prices == null || prices!!.promo == null) price else (prices!!.promo!!.price * quantity) + (optionsTotal * quantity)

    val isSoldOut: Boolean get() = soldOut == 1
    fun hasPromo(): Boolean = prices?.promo != null
    fun hasRequiredOptions(): Boolean = requiredOptions == 1
    /**
     * When prices exist, the promo flag decides and the stored value is ignored.
     */
    var priceType: String?
        get() = if (prices != null) if (prices!!.isUsingPromo) "partial" else "full" else storedPriceType
        set(value) { storedPriceType = value }
    /**
     * Checks the stored value too, so a "partial" set through priceType counts even when prices
     * say otherwise.
     */
    val isRewards: Boolean get() = storedPriceType == "partial" || priceType == "partial"

    var usingRewards: Boolean
        get() = isRewards
        set(usingRewards) {
            // Both the promo flag and priceType are set, so priceType agrees whether or not prices
            // exist.
            prices?.isUsingPromo = usingRewards
            priceType = if (usingRewards) "partial" else "full"
        }

    fun getImageUrl(context: Context): String? {
        // A URL from imageSet takes priority; otherwise the plain imageUrl field is returned,
        // which may be the empty string.
        imageSet?.getImageUrl(context)?.let { return it }
        return imageUrl
    }

    fun incrementQuantity() { quantity += 1 }
    fun decrementQuantity() { quantity -= 1 }

    // Two entries match when their order item ids or dish ids agree, also across the two kinds of id
    override fun equals(other: Any?): Boolean {
        if (other !is OrderDish) return false
        if (id != 0 && id == other.id) return true
        // The dish ids are compared only when one side has no order item id, e.g. a menu dish with
        // id 0 against an ordered entry for the same dish.
        if ((id == 0 || other.id == 0) && dishId != 0 && dishId == other.dishId) return true
        if (id != 0 && id == other.dishId) return true
        if (dishId != 0 && dishId == other.id) return true
        // The supertype here is Any, so this is reference identity: apart from the id matches
        // above, only the same instance is equal.
        return super.equals(other)
    }

    // equals matches either id of one dish against either id of the other, so equal dishes share no
    // field to hash: every dish hashes alike.
    override fun hashCode(): Int = 0

    override fun toString(): String =
        "{  name: $name, id: $id, dishId: $dishId, customerId: $customerId, quantity: $quantity }"
}
