// Stand-in for the auto image slider library (com.smarteist.autoimageslider), which no registry
// serves: a ViewPager over a SliderViewAdapter that turns its pages by itself once started and
// draws one dot per page.
package com.smarteist.autoimageslider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class SliderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var scrollTimeInSec = 2
    // 0 turns to the next page, any other value to the previous one; both wrap around.
    private var autoCycleDirection = 0
    private var isCycling = false
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.GRAY
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    private val turnPage = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 1) {
                val step = if (autoCycleDirection == 0) 1 else count - 1
                currentItem = (currentItem + step) % count
            }
            postDelayed(this, scrollTimeInSec * 1000L)
        }
    }

    fun setSliderAdapter(sliderAdapter: SliderViewAdapter<*>) {
        adapter = sliderAdapter
    }

    fun startAutoCycle() {
        isCycling = true
        removeCallbacks(turnPage)
        postDelayed(turnPage, scrollTimeInSec * 1000L)
    }

    fun setSliderTransformAnimation(animation: SliderAnimations) {
        setPageTransformer(false, animation.transformer)
    }

    fun setAutoCycleDirection(direction: Int) {
        autoCycleDirection = direction
    }

    fun setIndicatorSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    fun setIndicatorUnselectedColor(color: Int) {
        unselectedColor = color
        invalidate()
    }

    fun setScrollTimeInSec(seconds: Int) {
        scrollTimeInSec = seconds
        if (isCycling) startAutoCycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isCycling) startAutoCycle()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(turnPage)
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val count = adapter?.count ?: 0
        if (count < 2) return
        val radius = 3 * density
        val gap = 12 * density
        // The canvas scrolls with the pages, so the dots are placed from scrollX to stay put.
        val left = scrollX + (width - (count - 1) * gap) / 2
        val y = height - 12 * density
        for (i in 0 until count) {
            dotPaint.color = if (i == currentItem) selectedColor else unselectedColor
            canvas.drawCircle(left + i * gap, y, radius, dotPaint)
        }
    }
}
