package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A dish's option category: between minLimit and maxLimit of its options are chosen, at least one
 * when it is required.
 */
class DishOptionCategory(
    @SerializedName("DishId") val dishId: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("Required") private val required: Int,
    @SerializedName("MinLimit") val minLimit: Int,
    @SerializedName("MaxLimit") val maxLimit: Int,
    @SerializedName("Options") var options: List<CategoryOption>?
) : Serializable {

    val isRequired: Boolean get() = required == 1

    private val selected: List<CategoryOption> get() = options?.filter { it.isSelected }.orEmpty()

    val selectedPrice: Float get() = selected.fold(0f) { total, option -> total + option.value }

    val selectedOptions: Collection<Int> get() = selected.map { it.id }

    val selectedName: String? get() = selected.takeIf { it.isNotEmpty() }?.joinToString { it.name }

    fun optionsQuantity(): Int = options?.size ?: 0
}
