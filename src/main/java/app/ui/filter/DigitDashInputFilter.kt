package app.ui.filter

import android.text.InputFilter
import android.text.Spanned

/**
 * Caps digits and dashes in the field; other characters are never counted or limited.
 */
class DigitDashInputFilter(private val maxDigits: Int, private val maxDashes: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The inserted text is counted with what remains in dest outside the replaced range.
        if (dend - dstart > 0) {  // deleting or replacing characters
            val kept = dest.removeRange(dstart, dend)
            val sourceDigits = source.count { it.isDigit() } + kept.count { it.isDigit() }
            val sourceDashes = source.count { it =='-' } + kept.count { it =='-' }

            return if (sourceDigits > maxDigits || sourceDashes > maxDashes) {
                dest.subSequence(dstart, dend)  // reject the change, keeping the replaced text
            } else {
                null  // accept the change
            }
        } else {  // adding characters
            val sourceDigits = source.count { it.isDigit() }
            val existingDigits = dest.count { it.isDigit() }
            val totalDigits = sourceDigits + existingDigits

            val sourceDashes = source.count { it =='-' }
            val existingDashes = dest.count { it =='-' }
            val totalDashes = sourceDashes + existingDashes

            // Example: maxDigits 4, dest "12-3", typing "45" makes 5 digits, so it is rejected.
            return if (totalDigits > maxDigits || totalDashes > maxDashes) {
                ""  // reject the change
            } else {
                null  // accept the change
            }
        }
    }
}
