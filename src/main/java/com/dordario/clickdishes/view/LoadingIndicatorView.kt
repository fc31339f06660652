package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.clickdishescn.clickdishes.R

/**
 * Three dots shown while the restaurant has not yet answered an order.
 */
class LoadingIndicatorView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        val size = (8 * resources.displayMetrics.density).toInt()
        repeat(3) {
            addView(View(context).apply {
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 4, 0, size / 4, 0) }
                setBackgroundResource(R.drawable.circle_grey)
            })
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
