package com.dordario.clickdishes.network.response

/**
 * The areas served; the app reads none of its fields.
 */
class LocationResponse
