package com.dordario.clickdishes.ui.shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise from the top; progress runs from 0 (empty) to 360 (full).
 */
class ProgressWheel(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val strokeWidth = 4 * resources.displayMetrics.density
    private val rimPaint = paint(Color.parseColor("#DDDDDD"))
    private val barPaint = paint(Color.parseColor("#FF5A00"))
    private val bounds = RectF()

    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 360)
            invalidate()
        }

    private fun paint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = this@ProgressWheel.strokeWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = strokeWidth / 2
        bounds.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        canvas.drawArc(bounds, 0f, 360f, false, rimPaint)
        canvas.drawArc(bounds, -90f, progress.toFloat(), false, barPaint)
    }
}
