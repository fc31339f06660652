/*
 * Shows a login prompt whose positive button starts LoginActivity and whose negative button only
 * closes it. When the context is a BaseActivity that is finishing or destroyed, nothing is shown.
 */
package com.dordario.clickdishes.ui.shared

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.login.LoginActivity

class LoginDialog (private val context: Context) {
    fun show() {
        if (context is BaseActivity) {
            if (context.isFinishing) return

            // isDestroyed only exists from API 17, so older devices rely on the isFinishing check
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (context.isDestroyed) return
            }
        }

        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        builder.setTitle(R.string.login_dialog_title)
        builder.setMessage(R.string.login_dialog_message)
        builder.setPositiveButton(R.string.login, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                LoginActivity.start(context)
            }
        })
        // A null listener leaves the default behavior, which simply dismisses the dialog.
        builder.setNegativeButton(R.string.not_now, null)
        builder.show()
    }
}
