/*
 * Adds a bearer token from the app session to each outgoing request. When a request other than the
 * token check comes back 401, the token is checked asynchronously with this same object as the
 * callback. If that check also answers 401, the session is cleared and the app restarts at the
 * splash screen. The original 401 response is still returned to its caller either way.
 */
package com.dordario.clickdishes.network

import android.content.Intent
import androidx.core.app.TaskStackBuilder
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.ui.shared.SplashActivity
import app.common.core.data.ApiClient
import app.data.AppSession
import app.events.BusProvider
import app.events.ToastMessageEvent
import shared.tools.logging.Logger
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback

class AuthInterceptor : Interceptor, Callback<NetworkResponse<Unit>> {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val service = ApiClient.instance

        val token = AppSession.Instance.session.token
        val newReq = req.newBuilder()
                .addHeader(HEADER_AUTHORIZATION, "Bearer $token")
                .build()

        val resp = chain.proceed(newReq)
        // A 401 from any call other than the token check itself triggers a token check
        if (resp.code() == ERROR_CODE_401 && req.url()
                        .toString() != service.checkToken().request().url().toString()) {
            Logger.log("Received 401 -- testing token.")
            // Enqueued rather than executed, so the interceptor does not block; the result arrives
            // later in onResponse or onFailure.
            service.checkToken().enqueue(this)
        }

        return resp
    }

    override fun onFailure(call: Call<NetworkResponse<Unit>>?, t: Throwable?) {
        BusProvider.bus.post(ToastMessageEvent("Network failure"))
    }

    override fun onResponse(call: Call<NetworkResponse<Unit>>?, response: retrofit2.Response<NetworkResponse<Unit>>?) {
        if (response == null)
            return

        if (response.code() == ERROR_CODE_401) {
            AppSession.Instance.clear()
            val intent = Intent(App.application, SplashActivity::class.java)
            // Assignment replaces any earlier flags. NEW_TASK is then added because the activity
            // is started from the application context, not from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            TaskStackBuilder
                    .create(App.application)
                    .addNextIntent(intent)
                    .startActivities()
        }
    }

    companion object {
        private const val ERROR_CODE_401 = 401
        private const val HEADER_AUTHORIZATION = "Authorization"
    }
}
