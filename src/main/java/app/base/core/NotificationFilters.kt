package app.base.core

import android.content.IntentFilter
import app.bitmaps.addTypeAction
import app.bitmaps.intentFilterOf
import com.dordario.clickdishes.notification.NotificationAction

/**
 * app.bitmaps' intent-filter helpers as extensions on the action and the filter.
 */
fun NotificationAction.toIntentFilter(): IntentFilter = intentFilterOf(this)

fun IntentFilter.addNotificationAction(type: NotificationAction) = addTypeAction(type)
