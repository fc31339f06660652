package com.dordario.clickdishes.notification

/**
 * What a push notification reports. Its text is the action of the local broadcast that carries
 * it inside the app.
 */
enum class NotificationAction {
    INVITE_RECEIVED,
    INVITE_RESENT,
    INVITE_CANCELLED,
    INVITE_EXPIRED,
    INVITE_ACCEPTED,
    INVITE_REJECTED,
    HOST_ORDER_UPDATE,
    HOST_ORDER_ACCEPTED,
    HOST_ORDER_REJECTED,
    HOST_ORDER_CANCELED,
    HOST_ORDER_REMOVED,
    GUEST_ORDER_ACCEPTED,
    GUEST_ORDER_REJECTED,
    GUEST_ORDER_CANCELED,
    GUEST_ORDER_REMOVED,
    CONTACT_REMOVED,
    ORDER_CANCELED,
    ORDER_SENT,
    ORDER_ACCEPTED,
    ORDER_REMOVED,
    ORDER_COMPLETED,
    ORDER_REJECTED,
    ORDER_UPDATED,
    ROUND_ABOUT_TO_SEND;

    override fun toString(): String = "com.dordario.clickdishes.notification.$name"

    companion object {
        /**
         * The push payload's type is the constant's name, in any case; an unknown one throws
         * NoSuchElementException.
         */
        fun fromType(type: String): NotificationAction = values().first { it.name.equals(type, ignoreCase = true) }

        fun fromAction(action: String?): NotificationAction? = values().firstOrNull { it.toString() == action }
    }
}
