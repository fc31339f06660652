/*
 * A home screen title with an optional subtitle that defaults to null.
 */
package com.dordario.clickdishes.ui.home.models

data class HomepageText(val title: String,
                        val subtitle: String? = null)
