/*
 * NetworkObserver for cancelling draft orders; it passes showMessage on as showMessageOnFailure,
 * and RestaurantActivity builds it with both flags false.
 */
package com.dordario.clickdishes.ui.restaurants.details

import com.dordario.clickdishes.network.NetworkObserver

internal class DraftOrderObserver(showProgress: Boolean, showMessage: Boolean) : NetworkObserver<Unit>(showProgress, showMessageOnFailure = showMessage)
