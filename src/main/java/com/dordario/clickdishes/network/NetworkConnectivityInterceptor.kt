package com.dordario.clickdishes.network

import android.content.Context
import android.net.ConnectivityManager
import com.dordario.clickdishes.app.App
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails the call before it is sent when the device has no connected network.
 */
class NetworkConnectivityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val manager = App.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.activeNetworkInfo?.isConnected != true) throw NetworkUnavailableException()
        return chain.proceed(chain.request())
    }
}
