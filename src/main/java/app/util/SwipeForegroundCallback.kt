package app.util

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.j
import com.clickdishescn.clickdishes.R

abstract class SwipeForegroundCallback: j.i(0, 4) {

    /**
     * Every override passes the view with id view_foreground to j.f_2.d(), so that child, rather
     * than the whole holder, is handled; a layout without that id yields null, and the non-null
     * return then throws.
     */
    private fun getForegroundView(viewHolder: RecyclerView.d0): View {
        return viewHolder.a.findViewById(R.id.view_foreground)
    }

    override fun a(viewHolder: RecyclerView.d0?, actionState: Int) {
        // A null holder is skipped.
        viewHolder?.let { j.f_2.d().b(getForegroundView(viewHolder)) }
    }

    override fun b(c: Canvas, recyclerView: RecyclerView, holder: RecyclerView.d0, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        j.f_2.d().a(c, recyclerView, getForegroundView(holder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun a(recyclerView: RecyclerView, viewHolder: RecyclerView.d0) = j.f_2.d().a(getForegroundView(viewHolder))

    override fun a(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.d0, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        j.f_2.d().b(c, recyclerView, getForegroundView(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun b(recyclerView: RecyclerView, viewHolder: RecyclerView.d0, target: RecyclerView.d0)  = false

}
