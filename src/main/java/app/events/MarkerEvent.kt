/*
 * Field-less plain class; instances compare by identity, since there is no contents.
 */
package app.events

class MarkerEvent
