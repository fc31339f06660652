package com.dordario.clickdishes.notification

import androidx.core.app.NotificationManagerCompat
import com.dordario.clickdishes.app.App

object NotificationHelper {

    /**
     * Removes the status-bar notifications shown for the order, which are posted under its id.
     */
    fun cancelOrderNotifications(orderId: Int) {
        NotificationManagerCompat.from(App.application).cancel(orderId)
    }
}
