package com.dordario.clickdishes.models

import android.view.View

/**
 * A list header, with a button when a name and a listener are given.
 */
class SectionHeader(
    val title: String,
    val description: String?,
    val buttonName: String? = null,
    val buttonOnClickListener: View.OnClickListener? = null
)
