package com.dordario.clickdishes.ui.home.adapters

/**
 * Wraps any item with optional query text; query is null when omitted.
 */
data class SearchResult(val item: Any, val query: String? = null)
