/*
 * Data class holding search text; two events with equal text compare equal.
 */
package app.events

data class SearchForEvent(val text: String)
