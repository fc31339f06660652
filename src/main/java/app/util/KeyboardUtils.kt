/*
 * Shows and hides the soft keyboard through the InputMethodManager of a view's context, and parses
 * HTML into styled text.
 */
package app.util

import android.content.Context
import android.text.Html
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Does nothing without a view, as when no view has focus.
     */
    fun hideKeyboard(view: View?) {
        view ?: return
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // The keyboard is shown for the focused view, so focus is requested first.
        view.requestFocus()
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Legacy mode separates block elements with two newlines.
     */
    fun fromHtml(html: String): CharSequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
