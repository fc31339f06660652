package app.base.core.util

import android.app.Activity
import app.util.KeyboardUtils

object NavigationUtil {

    /**
     * Leaves the screen tidy before a link opens another one: the keyboard is put away.
     */
    fun prepareNavigation(activity: Activity) {
        KeyboardUtils.hideKeyboard(activity.currentFocus)
    }
}
