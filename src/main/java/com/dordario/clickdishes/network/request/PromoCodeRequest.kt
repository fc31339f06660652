package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class PromoCodeRequest(@SerializedName("code") val code: String)
