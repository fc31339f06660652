/*
 * Routes taps on text links to an optional listener: when the finger lifts, the touch point is
 * mapped to a text offset and the URL there is offered to the listener. LinkMovementMethod's own
 * handling runs unless the listener returns true.
 */
package app.util

import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class LinkClickMovementMethod(private val listener: OnLinkClickedListener?) : LinkMovementMethod()  {
    override fun onTouchEvent(
        widget: TextView, buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Touch coordinates are relative to the view, so removing padding and adding scroll
            // gives layout coordinates; for example, a tap at y=50 with top padding 10 and scrollY
            // 100 lands at layout y 140.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout : Layout = widget.layout
            val line : Int = layout.getLineForVertical(y)
            val off : Int = layout.getOffsetForHorizontal(line, x.toFloat())

            // Only the first URLSpan at the touched offset is used; when the listener returns
            // false, or there is none, the default link handling runs instead.
            val link = buffer.getSpans(off, off, URLSpan::class.java)
            if (link.isNotEmpty()) {
                val span = link[0]
                val url : String = span.url
                if (listener?.onLinkClicked(url) == true) {
                    return true
                } else {
                    return super.onTouchEvent(widget, buffer, event)
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    interface OnLinkClickedListener {
        fun onLinkClicked(url: String): Boolean
    }
}
