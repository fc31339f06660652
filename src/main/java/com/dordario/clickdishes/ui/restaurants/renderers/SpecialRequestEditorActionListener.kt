/*
 * Handles the keyboard's Done action for an edit field: Done hides the keyboard and consumes the
 * event. Any other action returns false and gets default handling.
 */
package com.dordario.clickdishes.ui.restaurants.renderers

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.util.KeyboardUtils

internal object SpecialRequestEditorActionListener : TextView.OnEditorActionListener {
  override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    return when (actionId) {
      EditorInfo.IME_ACTION_DONE -> {
        KeyboardUtils.hideKeyboard(v)
        true
      }
      else -> false
    }
  }
}
