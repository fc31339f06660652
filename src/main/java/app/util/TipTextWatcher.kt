/*
 * Turns raw digits typed into an EditText into an amount with two implied decimals. On each edit
 * it strips non-digits and then removes the leading zeros it added last time. It pads to three
 * digits and inserts a point before the last two. It stores the parsed float here and on the
 * current order. It writes the text back with the watcher detached, so the write does not re-enter
 * afterTextChanged. For example, typing "5" shows "0.05", and then typing "7" gives "0057", which
 * becomes "57" and then "0.57".
 */
package app.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.data.OrderManager

class TipTextWatcher(private val editText: EditText) : TextWatcher {

	var tipAmount = 0.00f
		private set
	private var paddingCount = 0

	override fun afterTextChanged(editable: Editable?) {
		val cleanString = editable.getCleanString()

		// Backspacing "0.05" leaves "0.0", whose digits are "00", so the field is cleared.
		if (cleanString == "00") {
			reset()
		} else {
			val result = cleanString.removePadding().padString().addDecimal()
			result.updateTipAmount()
			setText(result)
		}
	}

	override fun beforeTextChanged(
		charSequence: CharSequence?,
		start: Int,
		count: Int,
		after: Int
	) {
	}

	override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
	}

	/** Return raw input without any masking */
	private fun Editable?.getCleanString(): String = this.toString().replace("[\\D]".toRegex(), "")

	private fun String.padString(): String = "%1$3s".format(this).replace(" ", "0")

	private fun String.removePadding(): String {

		return (if (paddingCount > 0 && this.isNotEmpty()) {
			// Counts leading zeros. At most paddingCount of them are stripped, so only zeros this
			// watcher added are removed.
			val paddingLength = this.length - this.toInt().toString().length
			this.substring(kotlin.math.min(paddingLength, paddingCount))
		} else this)
			.also {
				// Becomes zero or negative once there are 3 or more digits, which disables
				// stripping on the next edit.
				paddingCount = 3 - it.length
			}
	}

	/** @return input with masking (.) */
	private fun String.addDecimal(): String =
		StringBuilder().append(this.substring(0, this.length - 2)).append(".").append(this.substring(this.length - 2)).toString()

	/** Reset called, clear text and set values to 0 */
	private fun reset() {
		tipAmount = 0.00f
		paddingCount = 0
		setText("")
	}

	private fun setText(string: String) {
		editText.removeTextChangedListener(this)
		editText.setText(string)
		editText.setSelection(string.length)
		editText.addTextChangedListener(this)
	}

	/**
	 * Unparseable text leaves both amounts unchanged.
	 */
	private fun String.updateTipAmount() {
		this.toFloatOrNull()?.also {
			OrderManager.order?.tipAmount = it
			tipAmount = it
		}
	}

	fun setDefaultText(tipAmount: String) {
		val maskingPosition = tipAmount.indexOf(".")
		// Pads one missing decimal digit, turning "5.5" into "5.50".
		val result: String = if (maskingPosition > 0) {
			val post = tipAmount.substring(maskingPosition + 1).run {
				if (this.length < 2) plus("0") else this
			}
			tipAmount.substring(0, maskingPosition + 1) + post
		} else {
			tipAmount
		}
		result.replace("[\\D]".toRegex(), "")
		// The watcher stays attached here, so the text is reformatted through afterTextChanged.
		editText.setText(result)
	}

	companion object
}
