package com.dordario.clickdishes.notification

object NotificationDispatcher {

    /**
     * An invitation's notification is posted under its order's id, like the order's own.
     */
    fun cancelInvitationNotification(orderId: Int) = NotificationHelper.cancelOrderNotifications(orderId)
}
