package com.dordario.clickdishes.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar

/**
 * The star bar of the rating screen.
 */
class ShapeDrawableRatingBar(context: Context, attrs: AttributeSet?) : AppCompatRatingBar(context, attrs)
