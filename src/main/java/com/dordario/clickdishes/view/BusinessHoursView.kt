/*
 * Shows one weekday row of a restaurant's opening hours. The day label comes from the layout's day
 * attribute and is also stored as the view's tag, so the row can be found by day. setHours fills
 * in the hours or a closed label, and setActive colours both texts black or mid grey.
 */
package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bitmaps.ResourceIds
import app.ResourceStyleables
import com.clickdishescn.clickdishes.R

class BusinessHoursView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.restaurant_info_day_hours, this)


        // A null context or a missing day attribute leaves day null.
        val day = context?.obtainStyledAttributes(attrs, ResourceStyleables.BusinessHoursView)?.run {
            val day = getString(R.styleable.BusinessHoursView_day)
            recycle()
            day
        }

        // During init the view has no parent yet, so rootView is this view itself.
        rootView.apply {
            findViewById<TextView>(ResourceIds.day).text = day
            this@BusinessHoursView.tag = day
        }
    }

    fun setActive(isActive: Boolean) {

        // With no context no colour is resolved, and neither text colour changes.
        context?.let {
            ContextCompat.getColor(it, when(isActive) {
                true -> R.color.black
                else -> R.color.grey_mid
            })
        }?.let {
            findViewById<TextView>(ResourceIds.day).setTextColor(it)
            findViewById<TextView>(ResourceIds.hours).setTextColor(it)
        }
    }

    fun setHours(text: String?) {

        // A null text means the day is closed and shows the closed string.
        when(text) {
            null -> findViewById<TextView>(ResourceIds.hours).text = context.getString(R.string.closed)
            else -> findViewById<TextView>(ResourceIds.hours).text = text
        }
    }
}
