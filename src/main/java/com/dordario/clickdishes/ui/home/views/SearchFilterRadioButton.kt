package com.dordario.clickdishes.ui.home.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

/**
 * One choice of a search filter sheet; checks itself when tapped, inside a SearchFilterRadioGroup.
 */
class SearchFilterRadioButton(context: Context, attrs: AttributeSet? = null) : AppCompatRadioButton(context, attrs)
