package com.dordario.clickdishes.util

/**
 * The string as a span-able text, in the same form as app.util.setTextBold gives.
 */
fun String.setTextBold(): CharSequence = app.util.setTextBold(this)
