/*
 * Stand-in for AMap's search SDK (its servers can't be had here): the typed text of an address
 * search, and the city it may be limited to.
 */
package com.amap.api.services.help

class InputtipsQuery(val keyword: String, val city: String) {
    var cityLimit = false
        private set

    fun setCityLimit(limit: Boolean) {
        cityLimit = limit
    }
}
