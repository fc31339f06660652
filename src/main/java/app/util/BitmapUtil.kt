/*
 * Encodes a bitmap as JPEG at quality 85 and returns it as a Base64 string, logging and returning
 * null when the bitmap is null or encoding throws.
 */
package app.util

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import com.orhanobut.logger.Logger

object BitmapUtil {
    fun toBase64(bitmap: Bitmap?): String? {
        var image : String? = null

        if (null == bitmap) {
            Logger.e("Cannot convert null bitmap.")
            return image
        }

        try {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            val byteArray = outputStream.toByteArray()
            // Base64.DEFAULT inserts line breaks into long output.
            image = Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            Logger.e("Could not convert Bitmap into base 64.", e)
        }

        return image
    }
}
