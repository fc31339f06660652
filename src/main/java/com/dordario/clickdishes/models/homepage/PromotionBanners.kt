/*
 * Gson wrapper for the banner list found under the Promotions key.
 */
package com.dordario.clickdishes.models.homepage

import com.dordario.clickdishes.ui.shared.Banner
import com.google.gson.annotations.SerializedName

class PromotionBanners(@SerializedName("Promotions") val promotions: List<Banner>)
