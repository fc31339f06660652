package com.dordario.clickdishes.ui.orders.dialog

import android.content.Context
import app.util.TipTextWatcher
import com.clickdishescn.clickdishes.R

/**
 * Collects a tip amount through a TipTextWatcher on the dialog's edit text and prefills a previous
 * tip above zero. Done only closes the dialog; the caller then reads the amount with getTip.
 */
class TipDialog (context: Context,lastTippedAmount:Float): UserInputDialog(context, R.layout.alert_tip) {

    /**
     * Initialised before the init block below runs, so the watcher already exists when it is
     * attached.
     */
    private val textWatcher = TipTextWatcher(editText)

    override fun onDoneClick(input: String) {
        dialog.dismiss()
    }

    init {
        editText.addTextChangedListener(textWatcher)
        if (lastTippedAmount > 0) {
            textWatcher.setDefaultText(lastTippedAmount.toString())
        }

    }
    fun getTip():Float{
        // Returns whatever the watcher last parsed, whether or not Done was pressed.
        return textWatcher.tipAmount
    }

}
