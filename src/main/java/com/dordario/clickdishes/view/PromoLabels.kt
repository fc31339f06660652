package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Restaurant

/**
 * A restaurant's current promotions, one label each; hidden when it has none.
 */
class PromoLabels(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setPromo(restaurant: Restaurant) {
        removeAllViews()
        restaurant.promotions.orEmpty().forEach {
            addView(TextView(context).apply {
                text = it
                setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                setPadding(0, 0, 16, 0)
            })
        }
        visibility = if (childCount == 0) View.GONE else View.VISIBLE
    }
}
