package com.ralvenix.vendor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream

object CommonUtils {
    private const val MAX_SIDE = 1024

    /**
     * Shrinks the captured JPEG at path in place: scaled down by powers of two until its longer
     * side is at most MAX_SIDE, then written back at quality 80.
     */
    fun compressImage(path: String) {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
    }
}
