// Stand-in for the auto image slider library (com.smarteist.autoimageslider), which no registry
// serves: how a SliderView's pages move when it changes page.
package com.smarteist.autoimageslider

import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

enum class SliderAnimations(internal val transformer: ViewPager.PageTransformer) {
    /** The pages slide, and each fades as it leaves the middle. */
    SIMPLETRANSFORMATION(ViewPager.PageTransformer { page, position ->
        page.alpha = 1f - abs(position).coerceAtMost(1f)
    })
}
