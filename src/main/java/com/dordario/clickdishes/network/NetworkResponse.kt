package com.dordario.clickdishes.network

import com.google.gson.annotations.SerializedName

/**
 * The envelope every endpoint answers with. A refused request is still HTTP 200, with Success false
 * and the reason in Code and Message.
 */
class NetworkResponse<T>(
    @SerializedName("Success") val isSuccessful: Boolean,
    @SerializedName("Code") val code: Int,
    @SerializedName("Message") val message: String,
    @SerializedName("Data") val data: T,
    @SerializedName("Metadata") val metadata: Metadata? = null
)
