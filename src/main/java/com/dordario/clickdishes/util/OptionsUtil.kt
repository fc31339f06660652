package com.dordario.clickdishes.util

import android.content.Context
import app.util.SpanTextUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.order.DishOptionCategory

object OptionsUtil {

    /**
     * Names the first option category whose selection is outside its limits, in the wording the
     * category header uses; blank when every category is satisfied.
     */
    fun getOptionsError(context: Context, categories: ArrayList<DishOptionCategory>?): String {
        categories?.forEach {
            val count = it.selectedOptions.size
            if (it.isRequired && count < it.minLimit) {
                return if (it.minLimit == it.maxLimit)
                    context.getString(R.string.choose_exactly, SpanTextUtil.wordOfNumber(it.maxLimit), it.name)
                else
                    context.getString(R.string.choose_at_least, SpanTextUtil.wordOfNumber(it.minLimit), it.name)
            }
            if (count > it.maxLimit) {
                return context.getString(R.string.choose_up_to, SpanTextUtil.wordOfNumber(it.maxLimit))
            }
        }
        return ""
    }
}
