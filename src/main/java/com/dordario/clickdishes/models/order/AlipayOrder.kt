package com.dordario.clickdishes.models.order

import com.google.gson.annotations.SerializedName

/**
 * The signed order string that the Alipay SDK pays.
 */
class AlipayOrder(@SerializedName("OrderInfo") val orderInfo: String)
