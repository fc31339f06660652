/*
 * Formats money amounts as text for a currency code. Both formatCurrency paths pick a locale-based
 * NumberFormat, fix the fraction digits for the currency, set the currency itself and format; CAD,
 * CNY and JPY get their own country locale, and other codes use the caller's locale.
 */
package app.util

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class CurrencyUtil {

    companion object {

        /**
         * Matching ignores case because the code is upper-cased with the US locale first.
         */
        private fun getCurrencyFormat(currency: String, locale: Locale) : NumberFormat {
            
            when(currency.toUpperCase(Locale.US)) {
                "CAD" -> return NumberFormat.getCurrencyInstance(Locale.CANADA)
                "CNY" -> return NumberFormat.getCurrencyInstance(Locale.CHINA)
                "JPY" -> return NumberFormat.getCurrencyInstance(Locale.JAPAN)
                else -> return NumberFormat.getCurrencyInstance(locale)
            }
        }

        /**
         * JPY shows no decimals; every other code shows two.
         */
        private fun getCurrencyDigits(currency: String): Int{

            when(currency.toUpperCase(Locale.US)) {

                "CAD", "CNY" -> return 2
                "JPY" -> return 0
                else -> return 2
            }
        }

        fun formatCurrency(amount: Float, currency: String?): String {
            // Kotlin picks this overload for two-argument Float calls over the one with a default
            // locale.
            return formatCurrency(amount, currency, Locale.getDefault())
        }

        fun formatCurrency(amount: Double, currency: String?, locale: Locale = Locale.getDefault()): String {

            // A null currency defaults to CAD.
            val currency_code = currency ?: "CAD"

            val format = getCurrencyFormat(currency_code, locale)
            // Setting minimum and maximum to the same value fixes the count, so CAD 12.5 shows two
            // decimals and a JPY amount shows none.
            format.minimumFractionDigits = getCurrencyDigits(currency_code)
            format.maximumFractionDigits = getCurrencyDigits(currency_code)
            // An unknown currency code makes Currency.getInstance throw IllegalArgumentException.
            format.currency = Currency.getInstance(currency_code.toUpperCase())

            return format.format(amount)

        }

        fun formatCurrency(amount: Float, currency: String?, locale: Locale = Locale.getDefault()): String {

            val currency_code = currency ?: "CAD"

            val format = getCurrencyFormat(currency_code, locale)
            format.minimumFractionDigits = getCurrencyDigits(currency_code)
            format.maximumFractionDigits = getCurrencyDigits(currency_code)
            format.currency = Currency.getInstance(currency_code.toUpperCase())

            return format.format(amount)
        }


    }
}
