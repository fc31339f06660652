package com.dordario.clickdishes.ui.shared

/**
 * A screen that can cover its content with a network-error view offering a retry.
 */
interface ShowsNetworkError {
    fun showNetworkError(onRefresh: () -> Unit)

    fun hideNetworkError() {}
}
