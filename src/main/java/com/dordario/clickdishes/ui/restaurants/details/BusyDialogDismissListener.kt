/*
 * Closes whichever dialog it is attached to; RestaurantActivity uses it for the busy-restaurant
 * popup's button.
 */
package com.dordario.clickdishes.ui.restaurants.details

import android.content.DialogInterface

internal object BusyDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
