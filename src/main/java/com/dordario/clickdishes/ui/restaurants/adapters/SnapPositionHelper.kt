/*
 * Extends LinearSnapHelper so that each time a snap view is found, its adapter position goes to
 * onSnap; the position is -1 when there is no layout manager.
 */
package com.dordario.clickdishes.ui.restaurants.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class SnapPositionHelper(private val onSnap: (position: Int) -> Unit) : LinearSnapHelper() {

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        val snapView = super.findSnapView(layoutManager)
        if (snapView != null) {
            // notify snap, -1 without a layout manager
            val snapPos = layoutManager?.getPosition(snapView) ?: -1
            onSnap(snapPos)
        }
        return snapView
    }
}
