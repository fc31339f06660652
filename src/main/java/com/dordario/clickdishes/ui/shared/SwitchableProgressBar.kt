/*
 * Lets network callbacks show and hide a host's progress indicator.
 */
package com.dordario.clickdishes.ui.shared

interface SwitchableProgressBar {
    fun showProgress()

    fun hideProgress()
}
