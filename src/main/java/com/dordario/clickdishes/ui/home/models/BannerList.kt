/*
 * Holds the banners that one banner row on the home screen shows.
 */
package com.dordario.clickdishes.ui.home.models

import com.dordario.clickdishes.ui.shared.Banner

data class BannerList(val list: ArrayList<Banner>)
