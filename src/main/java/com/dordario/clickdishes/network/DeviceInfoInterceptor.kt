/*
 * Attaches device and app identification headers to each outgoing request before passing it down
 * the chain. The device label is built from the build manufacturer and model. The version name and
 * build number come from package info that is looked up on every request. Where a value is
 * missing, an empty string is sent instead.
 */
package com.dordario.clickdishes.network

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.dordario.clickdishes.app.App
import app.util.DeviceInfoHelper
import shared.tools.logging.Logger
import okhttp3.Interceptor
import okhttp3.Response

class DeviceInfoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
                .newBuilder()
                .addHeader(DEVICE_ID, getDeviceId().orEmpty())
                .addHeader(DEVICE_TYPE, getDeviceName())
                .addHeader(DEVICE_PLATFORM, ANDROID)
                .addHeader(DEVICE_PLATFORM_VERSION, Build.VERSION.RELEASE)
                .addHeader(APP_VERSION, getVersionName().orEmpty())
                .addHeader(APP_BUILD_NUMBER, getVersionNumber().orEmpty())
                .build()

        return chain.proceed(req)
    }

    private fun getDeviceId(): String? = DeviceInfoHelper.deviceId()

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive: manufacturer "motorola" with model "motorola one" gives
        // "Motorola One", while "samsung" with "SM-G991B" gives "Samsung SM-G991B".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Returns null when the package is not found, after logging it; the callers turn that into an
     * empty header value.
     */
    private fun getPackageInfo(): PackageInfo? {
        var packageInfo: PackageInfo? = null

        try {
            val application = App.application
            packageInfo = application
                    .packageManager
                    .getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.log("Could not get package info..", e)
        }

        return packageInfo
    }

    private fun getVersionName(): String? = getPackageInfo()?.versionName

    /**
     * Each getter runs its own package lookup, so every request queries the package manager twice.
     */
    private fun getVersionNumber(): String? = getPackageInfo()?.versionCode?.toString()

    private fun capitalize(text: String): String {
        if (TextUtils.isEmpty(text)) {
            return text
        }

        val chars = text.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in chars) {
            // Only ASCII a-z are upper-cased, by their offset from 'a'; other characters pass
            // through unchanged.
            phrase.append(if (capitalizeNext && (c in 'a'..'z')) {
                'A' + (c - 'a')
            } else {
                c
            })

            // The flag is reset after every character, so only the first character and any letter
            // right after a space are capitalized.
            capitalizeNext = c == ' '
        }

        return phrase.toString()
    }

    companion object {
        private const val ANDROID = "Android"
        private const val DEVICE_ID = "Device-ID"
        private const val DEVICE_TYPE = "Device-Type"
        private const val DEVICE_PLATFORM = "Device-Platform"
        private const val DEVICE_PLATFORM_VERSION = "Device-Platform-Version"
        private const val APP_VERSION = "App-Version"
        private const val APP_BUILD_NUMBER = "App-Build-Number"
    }
}
