/*
 * Passes a delegate to its superclass and overrides G0 to always return false.
 */
package kotlin.d0.t.c.m0.k

internal class f0(delegate: j0) : o(delegate) {
    override fun G0(): Boolean = false
}
