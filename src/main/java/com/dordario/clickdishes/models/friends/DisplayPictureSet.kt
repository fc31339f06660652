/*
 * Holds one picture URL, read by Gson from OptimizedSizeUrl, and Serializable.
 */
package com.dordario.clickdishes.models.friends

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DisplayPictureSet(@SerializedName("OptimizedSizeUrl") val optimizedSizeUrl: String) : Serializable
