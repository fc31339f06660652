/*
 * Tells registered listeners about connectivity changes, and only when the connected state differs
 * from the last state seen. The companion reads the current state on demand through the
 * application context.
 */
package com.dordario.clickdishes.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.dordario.clickdishes.app.App

/**
 * Registered for CONNECTIVITY_ACTION; tells its listeners when the device gains or loses its
 * network. The first status found after creation is always reported.
 */
@Suppress("UNUSED_PARAMETER")
class NetworkStateReceiver(context: Context) : BroadcastReceiver() {
    private val listeners = mutableSetOf<NetworkStateReceiverListener>()
    /**
     * Null until the first check, so the first result always differs and is reported.
     */
    private var connected: Boolean? = null

    interface NetworkStateReceiverListener {
        fun networkAvailable()

        fun networkUnavailable()
    }

    fun addListener(listener: NetworkStateReceiverListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateReceiverListener) {
        listeners.remove(listener)
    }

    override fun onReceive(context: Context, intent: Intent) {
        updateConnectedStatus(context)
    }

    fun updateConnectedStatus(context: Context) {
        val now = isConnected(context)
        if (now == connected) return
        connected = now
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        listeners.toList().forEach { if (now) it.networkAvailable() else it.networkUnavailable() }
    }

    companion object {
        /**
         * The JvmName keeps this getter from clashing with the same-named function on the JVM;
         * both read the live state.
         */
        @get:JvmName("networkCurrentlyAvailable")
        val isNetworkCurrentlyAvailable: Boolean get() = isConnected(App.application)

        fun isNetworkCurrentlyAvailable(): Boolean = isNetworkCurrentlyAvailable

        @Suppress("DEPRECATION")
        private fun isConnected(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }
}
