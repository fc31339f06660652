package com.dordario.clickdishes.network

import com.google.gson.annotations.SerializedName

/**
 * Paging part of the envelope; page counts from 1.
 */
class Metadata(
    @SerializedName("Page") val page: Int,
    @SerializedName("TotalPages") val totalPages: Int
)
