/*
 * Picks an image URL by screen density.
 */
package com.dordario.clickdishes.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One image in three sizes; the screen density picks the size.
 */
class ImageSet(
    @SerializedName("Small") val small: String?,
    @SerializedName("Medium") val medium: String?,
    @SerializedName("Large") val large: String?
) : Serializable {
    fun getImageUrl(context: Context): String? {
        val density = context.resources.displayMetrics.density
        // Density 2.75 picks medium, 3.0 picks large and 1.5 picks small.
        val url = when {
            density >= 3f -> large
            density >= 2f -> medium
            else -> small
        }
        // If the pick is null, tries large, then medium, then small. The result is null only when
        // all three are.
        return url ?: large ?: medium ?: small
    }
}
