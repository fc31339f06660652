/*
 * Gson-mapped banner read from JSON keys Id, ImageUrl and ActionUrl; the action URL may be null.
 */
package com.dordario.clickdishes.ui.shared

import com.google.gson.annotations.SerializedName

data class Banner(@SerializedName("Id") val id: Int = 0,
                   @SerializedName("ImageUrl") val imageUrl: String = "",
                   @SerializedName("ActionUrl") val actionUrl: String? = null)
