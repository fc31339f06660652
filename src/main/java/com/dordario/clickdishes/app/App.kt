package com.dordario.clickdishes.app

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import app.constants.ApiKeys
import app.util.AmplifyHelper
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.branch.referral.Branch

/**
 * The application. It keeps itself reachable for code that has no context of its own and starts
 * the SDKs that callers expect to be ready: the log output, the feedback prompt, the WeChat API
 * and Branch links.
 */
class App : Application() {

    /**
     * Registered with the app id from ApiKeys; WeChat Pay requests are sent through it.
     */
    var wxApi: IWXAPI? = null
        private set

    override fun onCreate() {
        super.onCreate()
        application = this
        Logger.addLogAdapter(AndroidLogAdapter())
        AmplifyHelper.initAmplify(this)
        wxApi = WXAPIFactory.createWXAPI(this, ApiKeys.appId, true).apply { registerApp(ApiKeys.appId) }
        Branch.getAutoInstance(this)
    }

    /**
     * Application-wide switches and the application reached as a plain Context.
     */
    object AppState {
        val application: Application get() = App.application

        val context: Context get() = App.application.applicationContext

        /**
         * HTTP bodies are logged in debuggable builds only.
         */
        val isLoggingEnabled: Boolean
            get() = App.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        fun isTrackingEnabled(): Boolean = true

        /**
         * Sign-up pages change through its buttons only.
         */
        fun isSwipeEnabled(): Boolean = false
    }

    companion object {
        lateinit var application: App
            private set

        val instance: App get() = application
    }
}
