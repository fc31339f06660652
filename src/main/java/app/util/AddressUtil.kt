/*
 * Joins address lines into one string, choosing which lines to use and their order by region.
 */
package app.util

import app.constants.Region
import app.constants.Region.*

class AddressUtil {

    companion object {

        fun formatAddress(
            country: Region, line1: String?, line2: String?, line3: String?,
            line4: String?, line5: String?, line6: String?, line7: String?
        ): String {
            // Null lines interpolate as the text null, which replace then deletes, so with only
            // line1 = "A" and line4 = "B" Canada yields "A B" once trim strips the trailing space.
            return when (country) {
                CHINA -> {
                    "$line6$line5$line4$line3$line2$line1"
                        .replace("null", "")
                        .trim()
                }
                JAPAN -> {
                    "$line7$line5$line4$line1"
                        .replace("null", "")
                        .trim()
                }
                CANADA -> {
                    "$line1 $line4 $line5"
                        .replace("null", "")
                        .trim()
                }
            }
        }

    }
}
