/*
 * Data class carrying a pay result's Int error code as given.
 */
package app.events

data class WeixinPayResultEvent(val errCode: Int)
