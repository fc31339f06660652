package com.dordario.clickdishes.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Base for receivers registered for ACTION_TIME_TICK, which arrives once a minute; subclasses
 * add what runs on each tick.
 */
open class TimeTickBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }
}
