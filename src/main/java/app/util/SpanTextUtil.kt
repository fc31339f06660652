/*
 * Styles substrings of a text and turns small numbers into words; the SpanTextUtil object forwards
 * to these top-level functions. setTextBold builds one bold StyleSpan per string and passes the
 * pairs to setTextSpans.
 */
package app.util

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.dordario.clickdishes.app.App
import com.clickdishescn.clickdishes.R

/**
 * Loaded on first use, so App.application must be ready by then.
 */
private val numberWords : Array<String> by lazy {
    App.application.resources.getStringArray(R.array.number_words)
}

fun setTextBold(content: CharSequence, vararg texts: String) : CharSequence {
    return setTextSpans(
        content,
        texts.map {
            Pair(it, StyleSpan(Typeface.BOLD))
        }
    )
}

fun setTextSpans(content: CharSequence, list: List<Pair<String, Any>>) : CharSequence {
    val spannableText = SpannableString(content)

    list.forEach {
        // Only the first occurrence of each string is styled, and strings that are not found are
        // skipped; for example, bolding "a" in "banana" covers index 1 only.
        val startOfText = spannableText.indexOf(it.first)
        if (startOfText >= 0) {
            spannableText.setSpan(
                it.second,
                startOfText,
                startOfText + it.first.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
            )
        }
    }

    return spannableText
}

fun wordOfNumber(number: Int): String {
    // Numbers past the end of the resource array fall back to digits; for example, with five
    // entries, 3 gives the fourth word and 7 gives "7".
    return if (number < numberWords.size) numberWords[number] else number.toString()
}

/**
 * The same functions reached as SpanTextUtil.x.
 */
object SpanTextUtil {
    fun setTextBold(content: CharSequence, vararg texts: String): CharSequence = app.util.setTextBold(content, *texts)

    fun wordOfNumber(number: Int): String = app.util.wordOfNumber(number)
}
