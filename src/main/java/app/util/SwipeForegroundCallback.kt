/*
 * ItemTouchHelper callback for swipe-to-dismiss rows. It allows no drag directions and only left
 * swipes. Selection, drawing and clearing go through the default UI helper applied to the row's
 * foreground child, so only that child moves while the rest of the item stays in place. Subclasses
 * supply onSwiped.
 */
package app.util

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import com.clickdishescn.clickdishes.R

abstract class SwipeForegroundCallback: ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Every override passes the view with id view_foreground to ItemTouchHelper.Callback.getDefaultUIUtil(), so that child, rather
     * than the whole holder, is handled; a layout without that id yields null, and the non-null
     * return then throws.
     */
    private fun getForegroundView(viewHolder: RecyclerView.ViewHolder): View {
        return viewHolder.itemView.findViewById(R.id.view_foreground)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // ItemTouchHelper passes a null holder when the selection ends, so nothing is done then.
        viewHolder?.let { ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(getForegroundView(viewHolder)) }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, getForegroundView(holder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = ItemTouchHelper.Callback.getDefaultUIUtil().clearView(getForegroundView(viewHolder))

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, getForegroundView(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * The drag flags are zero, so moves are always refused.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder)  = false

}
