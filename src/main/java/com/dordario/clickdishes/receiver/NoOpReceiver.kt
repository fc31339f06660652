/*
 * Broadcast receiver whose onReceive ignores every intent it is delivered.
 */
package com.dordario.clickdishes.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NoOpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // do nothing
    }
}
