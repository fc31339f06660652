/*
 * Wraps a nullable order status string in a class with an empty companion object.
 */
package app.constants

class OrderStatus(val status: String?) {
    companion object
}
