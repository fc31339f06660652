/*
 * Accepts an address only when it is non-blank and matches Android's EMAIL_ADDRESS pattern.
 */
package app.util

class EmailUtil {
    companion object {
        fun isValidEmail(emailAddress : String): Boolean {
            return emailAddress.isNotBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        }
    }
}
