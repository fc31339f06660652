/*
 * Adapts a plain lambda to SwipeRefreshLayout's refresh callback and runs it on each
 * pull-to-refresh.
 */
package com.dordario.clickdishes.ui.restaurants.details

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshListener(private val onRefresh: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        onRefresh.invoke()
    }
}
