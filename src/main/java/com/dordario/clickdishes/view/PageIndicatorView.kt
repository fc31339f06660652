package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.clickdishescn.clickdishes.R

/**
 * A row of dots, one for each page; the current page's dot is orange, the others grey. Tapping a
 * dot hands its page to the listener.
 */
class PageIndicatorView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setup(count: Int, onClick: (Int) -> Unit) {
        removeAllViews()
        val size = (12 * resources.displayMetrics.density).toInt()
        for (page in 0 until count) {
            addView(View(context).apply {
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
                setOnClickListener { onClick(page) }
            })
        }
        setPosition(0)
    }

    fun setPosition(position: Int) {
        for (page in 0 until childCount) {
            getChildAt(page).setBackgroundResource(if (page == position) R.drawable.circle_orange else R.drawable.circle_grey)
        }
    }
}
