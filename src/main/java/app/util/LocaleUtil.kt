/*
 * Switches the context's resources to a Locale built from the language string, using setLocale on
 * API 17 and later or the locale field before that, and then applies the configuration.
 */
package app.util

import android.content.Context
import android.os.Build
import java.util.Locale

class LocaleUtil {
    companion object {
        fun setLocale(context: Context, language: String?) {
            val resources = context.resources
            val configuration = resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(Locale(language))
            } else {
                configuration.locale = Locale(language)
            }
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
