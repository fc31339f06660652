package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A spinning indicator shown while something loads.
 */
class LoadingIndicatorView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
