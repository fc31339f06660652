/*
 * Stand-in for AMap's search SDK (its servers can't be had here): address tips from a small local
 * list of places with coordinates instead of AMap's server. A tip matches when its name, district
 * or address holds the keyword, ignoring case; with a city limit, only the query's city counts.
 * The answer arrives on the main thread with code 1000, as AMap's does.
 */
package com.amap.api.services.help

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint

class Inputtips(context: Context?, private val query: InputtipsQuery) {

    interface InputtipsListener {
        fun onGetInputtips(tipList: List<Tip>, rCode: Int)
    }

    private var listener: InputtipsListener? = null

    fun setInputtipsListener(listener: InputtipsListener) {
        this.listener = listener
    }

    fun requestInputtipsAsyn() {
        val keyword = query.keyword.trim()
        val tips = if (keyword.isEmpty()) emptyList() else PLACES.filter { tip ->
            (!query.cityLimit || tip.district.startsWith(query.city)) &&
                listOf(tip.name, tip.district, tip.address).any { it.contains(keyword, ignoreCase = true) }
        }
        Handler(Looper.getMainLooper()).post { listener?.onGetInputtips(tips, 1000) }
    }

    companion object {
        private val PLACES = listOf(
            Tip("B001", "People's Square", "Shanghai Huangpu", "120 Renmin Avenue", LatLonPoint(31.2323, 121.4758), "110105"),
            Tip("B002", "The Bund", "Shanghai Huangpu", "Zhongshan East 1st Road", LatLonPoint(31.2400, 121.4900), "110202"),
            Tip("B003", "Nanjing East Road Station", "Shanghai Huangpu", "Metro Lines 2 and 10", LatLonPoint(31.2381, 121.4840), "150500"),
            Tip("B004", "Nanjing East Road (bus stop)", "Shanghai Huangpu", "Bus 20, 37", LatLonPoint(31.2375, 121.4820), "150700"),
            Tip("B005", "Lujiazui", "Shanghai Pudong", "Century Avenue", LatLonPoint(31.2397, 121.4998), "190000"),
            Tip("B006", "West Lake", "Hangzhou Xihu", "1 Longjing Road", LatLonPoint(30.2431, 120.1503), "110202"),
            Tip("B007", "Nanjing", "Jiangsu", "", null, "190104")
        )
    }
}
