/*
 * Animates the sign-up pager: pages a full width or more away are hidden, and the centred page is
 * shown fully opaque.
 */
package com.dordario.clickdishes.ui.signup

import android.view.View
import androidx.viewpager.widget.ViewPager

// Fades pages out while they slide away from the centre position
class DepthPageTransformer : ViewPager.PageTransformer{
    override fun transformPage(page: View, position: Float) {
        if (position <= -1){
            page.translationX = page.width*position
            page.alpha = 0f
        }else if (position >= 1){
            page.translationX = page.width*position
            page.alpha = 0f
        }else if (position == 0f){
            page.translationX = page.width*position
            page.alpha = 1f
        }else{
            // This undoes the pager's own slide, so the page stays in place and fades; at 0.25 the
            // alpha is 0.75.
            page.translationX = page.width*-position
            page.alpha = 1f-Math.abs(position)
        }
    }
}
