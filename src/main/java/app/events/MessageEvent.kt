/*
 * Carries one non-null message string as an immutable event payload.
 */
package app.events

class MessageEvent(val message: String)
