/*
 * Converts dp to pixels: 16 dp at density 2.0 gives 32 px.
 */
package app.util

import android.content.Context

object DisplayUtils {

    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
