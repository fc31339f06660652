package com.dordario.clickdishes.network.request

import com.google.gson.annotations.SerializedName

class ResetPasswordRequest(@SerializedName("password") val password: String)
