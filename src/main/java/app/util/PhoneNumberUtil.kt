/*
 * Phone number helpers built on the Android port of libphonenumber and on the platform phone
 * pattern. Both formatting paths strip every non-digit, parse the digits against a region and
 * render them in the requested format. RFC 3966 output takes its region from the device default
 * locale. National output takes it from a dialling code mapped through localeFromCode. The code
 * mappers recognise only +1, +81 and +86.
 */
package app.util

import android.util.Patterns
import app.constants.Region
import com.dordario.clickdishes.app.App
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat
import java.util.Locale

/**
 * Phone Utility methods
 */
class PhoneNumberUtil {
    companion object {
        private val countries: Array<out String> = arrayOf("CA", "JP")

        fun stripNonDigits(phone : String): String {
            return Regex("[\\D]").replace(phone, "")
        }

        fun formatRfc3966(phoneNumber: String): String {
            return format(phoneNumber, PhoneNumberFormat.RFC3966)
        }

        fun countryFromCode(countryCode : String) : Region? {
            return when (countryCode) {
                "+1" -> Region.CANADA
                "+81" -> Region.JAPAN
                "+86" -> Region.CHINA
                else -> return null
            }
        }

        fun localeFromCode(countryCode : String) : Locale? {
            return when (countryCode) {
                "+1" -> Locale.CANADA
                "+81" -> Locale.JAPAN
                "+86" -> Locale.CHINA
                else -> return null
            }
        }

        fun formatNational(phoneNumber: String, countryCode: String): String {
            return formatWithCountry(phoneNumber, countryCode, PhoneNumberFormat.NATIONAL)
        }

        fun isValidPhone(phone : String ) : Boolean {
            // Blank input is rejected before the pattern is tried.
            return !phone.isNullOrBlank() && Patterns.PHONE.matcher(phone).matches()
        }

        private fun format(phone: String, numberFormat: PhoneNumberFormat): String {
            val strippedPhone = stripNonDigits(phone)
            val util = io.michaelrocks.libphonenumber.android.PhoneNumberUtil.createInstance(App.application)
            val number = util.parse(strippedPhone, Locale.getDefault().country)
            return util.format(number, numberFormat)

        }

        private fun formatWithCountry(phone: String, country : String, numberFormat: PhoneNumberFormat): String {
            val strippedPhone = stripNonDigits(phone)
            val util = io.michaelrocks.libphonenumber.android.PhoneNumberUtil.createInstance(App.application)
            // An unrecognised code makes localeFromCode return null, so the !! throws a
            // NullPointerException; parse can also throw a NumberParseException for digits it
            // cannot read.
            val number = util.parse(strippedPhone, localeFromCode(country)!!.country)
            return util.format(number, numberFormat)
        }
    }
}
