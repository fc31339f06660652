package com.dordario.clickdishes.models.status

import app.constants.InviteStatus
import com.google.gson.annotations.SerializedName

/**
 * An invitation sent for an order, to the customer userId.
 */
class SentInvitation(
    @SerializedName("UserId") val userId: Int,
    @SerializedName("Status") private val status: String?
) {
    val orderInviteStatus: InviteStatus? get() = status?.let { InviteStatus(it) }
}
