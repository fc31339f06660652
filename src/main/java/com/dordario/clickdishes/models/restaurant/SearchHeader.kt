package com.dordario.clickdishes.models.restaurant

import androidx.annotation.StringRes
import com.dordario.clickdishes.app.App

/**
 * The label is read once from a string resource when the header is built.
 */
class SearchHeader(@StringRes labelRes: Int) {
    val label: CharSequence = App.application.getString(labelRes)
}
