package com.dordario.clickdishes.network

import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * Sends the device language, e.g. "zh-CN" or "en-US", so the server answers in it.
 */
class AcceptLanguageHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept-Language", Locale.getDefault().toLanguageTag())
            .build()
        return chain.proceed(request)
    }
}
