package com.dordario.clickdishes

import android.content.IntentFilter
import app.bitmaps.addTypeAction
import com.dordario.clickdishes.notification.NotificationAction

/**
 * app.bitmaps' intent-filter helpers in the plain-argument form.
 */
fun intentFilterOf(type: NotificationAction): IntentFilter = app.bitmaps.intentFilterOf(type)

fun addTypeAction(filter: IntentFilter, type: NotificationAction) = filter.addTypeAction(type)
