/*
 * Logs the message, then shows it as a BrandedToast on the given activity with the notification
 * logo as its icon and a duration of 2000 ms.
 */
package app.util

import android.app.Activity
import com.clickdishescn.clickdishes.R
import shared.tools.logging.Logger
import toast.BrandedToast

class SmartBrandedToast {
    companion object {
        fun showBrandedToast(activity: Activity, message : String) {
            Logger.log("Toast: $message")
            val smartToast = BrandedToast.create(activity)
            smartToast.setIcon(R.drawable.ic_logo_notification)
            smartToast.setDuration(2000L)
            smartToast.setMessage(message)
            smartToast.show()
        }
    }
}
