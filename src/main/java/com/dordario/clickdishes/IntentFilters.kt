/*
 * Top-level wrappers that forward to app.bitmaps' extension functions, so callers pass the
 * receiver as an ordinary argument.
 */
package com.dordario.clickdishes

import android.content.IntentFilter
import app.bitmaps.addTypeAction
import app.bitmaps.getBitmapDescriptor
import com.dordario.clickdishes.notification.NotificationAction

/**
 * app.bitmaps' intent-filter and map-pin helpers in the plain-argument form.
 */
fun intentFilterOf(type: NotificationAction): IntentFilter = app.bitmaps.intentFilterOf(type)

fun addTypeAction(filter: IntentFilter, type: NotificationAction) = filter.addTypeAction(type)

/**
 * The drawable id is passed on as is, and the result type is the one the app.bitmaps function
 * returns.
 */
fun getBitmapDescriptor(activity: androidx.appcompat.app.AppCompatActivity, @androidx.annotation.DrawableRes id: Int) =
    activity.getBitmapDescriptor(id)
