/*
 * Builds the shared Retrofit client: OkHttp with connectivity, auth, device info, language and
 * retry interceptors, the platform trust store, Gson conversion and RxJava 2 adapters. create
 * serves every service from one Retrofit built on first use, so the logging flag and API URL are
 * read only once.
 */
package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.network.AcceptLanguageHeaderInterceptor
import com.dordario.clickdishes.network.AuthInterceptor
import com.dordario.clickdishes.network.DeviceInfoInterceptor
import com.dordario.clickdishes.network.LoggingInterceptor
import com.dordario.clickdishes.network.NetworkConnectivityInterceptor
import com.dordario.clickdishes.network.RetryInterceptor
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class BaseService {

    companion object {

        /**
         * Built with serializeNulls false, so null fields of request bodies are left out of the
         * JSON rather than sent as null.
         */
        private val retrofit: Retrofit by lazy { BaseService.getClient(false) }

        private fun getDefaultX509TrustManager(): X509TrustManager {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the platform's default trust anchors; the
            // loop takes the first X509 manager, and the method throws if there is none.
            trustManagerFactory.init(null as KeyStore?)
            for (trustManager in trustManagerFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }
            throw Exception("Default X509TrustManager not found")
        }

        fun <T> create(cls: Class<*>): T {
            // Unchecked cast: the caller must pick a T that matches cls, or the mismatch shows up
            // as a ClassCastException where the result is used.
            return retrofit.create(cls) as T
        }

        fun getClient(serializeNulls: Boolean): Retrofit {

            val logging = HttpLoggingInterceptor(LoggingInterceptor())
            logging.level = HttpLoggingInterceptor.Level.BODY

            val trustManager = getDefaultX509TrustManager()

            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(NetworkConnectivityInterceptor())
            httpClient.addInterceptor(AuthInterceptor())
            httpClient.addInterceptor(DeviceInfoInterceptor())
            httpClient.addInterceptor(AcceptLanguageHeaderInterceptor())
            httpClient.addInterceptor(RetryInterceptor())
            httpClient.sslSocketFactory(TlsSocketFactory(), trustManager)

            // Added after the other interceptors, so it logs each request as it leaves the earlier
            // ones.
            if (App.AppState.isLoggingEnabled) httpClient.addInterceptor(logging)


            val client = httpClient.build()
            val builder = GsonBuilder()

            if (serializeNulls) builder.serializeNulls()

            // The system property overrides the base URL; without it the fixed default is used.
            val retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("clickdishes.api.url") ?: "https://api.food-ordering.example")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(builder.create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()

            return retrofit
        }
    }
}
