package com.dordario.clickdishes.ui.home.adapters

/**
 * Wraps any item with optional text; second is null when omitted.
 */
data class SearchResult(val first: Any, val second: String? = null)
