// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
// serves: crops the middle of the image to the requested aspect ratio, clears what lies outside
// an oval shape, and returns the PNG file's Uri; on failure it returns result code 204 and the
// error. It has no crop window to drag.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
                ?: throw IllegalArgumentException("No image to crop")
            val image = contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Not an image: $source")
            val cropped = crop(
                image,
                intent.getSerializableExtra(CropImage.EXTRA_SHAPE) == CropImageView.CropShape.OVAL,
                intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
            )
            val file = File.createTempFile("cropped", ".png", cacheDir)
            // The library saves JPEG at quality 90 by default; this stub writes PNG.
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }

    private fun crop(image: Bitmap, oval: Boolean, aspectX: Int, aspectY: Int): Bitmap {
        var width = image.width
        var height = image.height
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) width = height * aspectX / aspectY
            else height = width * aspectY / aspectX
        }
        width = width.coerceAtLeast(1)
        height = height.coerceAtLeast(1)
        val left = (image.width - width) / 2
        val top = (image.height - height) / 2
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val target = Rect(0, 0, width, height)
        // The library's oval shape only draws an oval crop window and returns a rectangular image;
        // this stub clears the corners outside the oval.
        if (oval) {
            canvas.drawOval(RectF(target), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(image, Rect(left, top, left + width, top + height), target, paint)
        return result
    }
}
