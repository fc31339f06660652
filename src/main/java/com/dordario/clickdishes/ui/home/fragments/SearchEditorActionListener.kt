/*
 * Hides the soft keyboard when the search action key is pressed and reports it handled; any other
 * editor action returns false, leaving it to the default handling.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import app.util.KeyboardUtils

object SearchEditorActionListener: TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            KeyboardUtils.hideKeyboard(view)
            handled = true
        }
        return handled
    }
}
