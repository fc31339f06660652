/*
 * A guest's order within a group order, with status tests that compare the raw status string, so a
 * null or unknown status makes every test false.
 */
package com.dordario.clickdishes.models.order

import android.content.Context
import com.dordario.clickdishes.models.ImageSet
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A guest's order inside a group order.
 */
data class GroupOrderModel(
    @SerializedName("Id") val id: Int,
    @SerializedName("ShortCode") val shortCode: String?,
    @SerializedName("Status") val status: String?,
    @SerializedName("FirstName") val firstName: String?,
    @SerializedName("ImageSet") val imageSet: ImageSet?
) : Serializable {
    val isDraft: Boolean get() = status == "draft"
    val isPending: Boolean get() = status == "pending"
    /**
     * Preparing and ready both count as accepted here, so all three of those statuses report true.
     */
    val isAccepted: Boolean get() = status == "accepted" || status == "preparing" || status == "ready"
    val isCompleted: Boolean get() = status == "completed"
    val isRejected: Boolean get() = status == "rejected"

    /**
     * Null when the guest has no image set.
     */
    fun getImageUrl(context: Context): String? = imageSet?.getImageUrl(context)
}
