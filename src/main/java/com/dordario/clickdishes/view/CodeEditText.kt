/*
 * Lays out six EditText boxes side by side as one code input, whose value is read by joining their
 * texts. Each text change moves focus to the first empty box, and one character in the last box
 * fires the completion callback. Delete on an empty box clears the previous box and focuses it.
 * Touching any box sends focus to the first empty one and shows the keyboard.
 */
package com.dordario.clickdishes.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import app.util.KeyboardUtils
import com.clickdishescn.clickdishes.R

class CodeEditText(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Ordered as displayed: index 0 is the leftmost box.
     */
    private val fields: Array<EditText>

    init {
        val contextWrapper =
                ContextThemeWrapper(context, R.style.CodeEditText)

        orientation = HORIZONTAL
        isFocusable = true
        isFocusableInTouchMode = true

        // Each box gets weight 1f in this horizontal layout, so the six share the width equally.
        fields = Array(6) { position ->
            EditText(contextWrapper, null, 0).apply {
                layoutParams = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 1f
                )
                addTextChangedListener(createTextWatcher(position))
                setOnTouchListener { _, _ ->
                    focusFirstEmpty()
                    // Consuming the touch keeps the tapped box from taking focus itself, so entry
                    // always continues at the first gap.
                    true
                }
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            clearAndFocusPrevious(position)
                        }
                    }
                    // Returning false lets the box still handle the delete key itself, so a box
                    // with text loses its own character.
                    false
                }
                addView(this)
            }
        }
    }

    private fun createTextWatcher(position: Int) = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null) {
                return
            }

            handleTextChanged(editable.toString(), position)
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun notifyCodeCompleted(position: Int) {
        onCodeCompletedListener?.invoke()
    }

    // index of the first empty field, or of the last field when all are filled
    private fun firstEmptyIndex(): Int {
        var position = 0
        for ((index, field) in fields.withIndex()) {
            position = index
            if (field.text.isEmpty()) {
                break
            }
        }

        return position
    }

    val text: String
        get() = fields.joinToString("") { it.text.toString() }

    private fun focusFirstEmpty() {
        firstEmptyIndex().let { fields[it] }
                .apply {
                    KeyboardUtils.showKeyboard(this)
                    requestFocus()
                }
    }

    private fun handleTextChanged(text: String, position: Int) {

        // check if last item is complete & notify code completed listener
        if (text.length == 1 && position >= fields.size - 1) {
            notifyCodeCompleted(position)
        } else {
            // Focus goes to the first empty box, not simply the next one, so a gap left earlier is
            // filled first.
            firstEmptyIndex().let { fields[it] }.requestFocus()
        }
    }

    private fun clearAndFocusPrevious(position: Int) {
        if (position <= 0) {
            return
        }

        // Clearing the previous box triggers its watcher with empty text, which moves focus to the
        // first empty box, usually that same box.
        if (fields[position].text.isEmpty()) {
            fields[position - 1].apply {
                setText("")
                requestFocus()
            }
        }
    }

    /**
     * Until a listener is set, a completed code fires nothing.
     */
    private var onCodeCompletedListener: (() -> Unit)? = null

    fun setOnCodeCompletedListener(onCodeCompletedListener: () -> Unit) {
        this.onCodeCompletedListener = onCodeCompletedListener
    }
}
