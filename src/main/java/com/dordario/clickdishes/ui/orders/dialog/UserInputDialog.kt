package com.dordario.clickdishes.ui.orders.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import com.clickdishescn.clickdishes.R

/**
 * A dialog around one text field: its layout holds R.id.input and R.id.done, and Done hands the
 * text to onDoneClick, which decides whether the dialog closes.
 */
abstract class UserInputDialog(val context: Context, @LayoutRes layout: Int) {

    val dialog: Dialog = AlertDialog.Builder(context).setView(layout).create().apply { create() }

    val editText: EditText = dialog.findViewById<EditText>(R.id.input)!!

    init {
        dialog.findViewById<Button>(R.id.done)!!.setOnClickListener { onDoneClick(editText.text.toString()) }
    }

    abstract fun onDoneClick(input: String)

    fun show() = dialog.show()
}
