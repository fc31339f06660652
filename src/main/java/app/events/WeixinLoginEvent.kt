/*
 * Data class carrying one code string; equal codes mean equal events.
 */
package app.events

data class WeixinLoginEvent(val code: String)
