/*
 * Data class carrying one Int, so equal nav values give equal events.
 */
package app.events

data class HomeNavEvent(val nav: Int)
