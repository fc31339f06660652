package com.dordario.clickdishes.ui.home.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup

/**
 * The choices of a search filter sheet, one checked at a time (checkedId, check).
 */
class SearchFilterRadioGroup(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {
    val checkedId: Int get() = checkedRadioButtonId
}
