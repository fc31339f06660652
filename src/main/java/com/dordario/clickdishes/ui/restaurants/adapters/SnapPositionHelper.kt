package com.dordario.clickdishes.ui.restaurants.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.o

class SnapPositionHelper(private val onSnap: (position: Int) -> Unit) : o() {

    /**
     * Reports the snap view's position, or -1 without a layout manager; no callback when no view
     * is found.
     */
    override fun c(layoutManager: RecyclerView.LayoutManager?): View? {
        val snapView = super.c(layoutManager)
        if (snapView != null) {
            // notify snap, -1 without a layout manager
            val snapPos = layoutManager?.m(snapView) ?: -1
            onSnap(snapPos)
        }
        return snapView
    }
}
