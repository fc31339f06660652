/*
 * Holds the app and partner identifiers as constant strings on a single object.
 */
package app.constants

object ApiKeys {
    val appId = "YOUR_APP_ID"
    val partnerId = "YOUR_PARTNER_ID"
}
