/*
 * Lists the three regions the app distinguishes, in the declaration order that ordinal() and
 * values() follow.
 */
package app.constants

enum class Region {
    CANADA,
    CHINA,
    JAPAN
}
