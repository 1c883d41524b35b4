package com.it.squads.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.FileOutputStream

/**
 * Makes a smaller JPEG copy of a picture for upload: the longer side is brought down to at most
 * MAX_SIDE pixels, the camera's EXIF rotation is applied, and the copy is written to destPath.
 */
class ImageCompression {

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 80
    }

    fun compressImage(srcPath: String, destPath: String): String {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcPath, options)
        // Decoding at a power-of-two sample size keeps memory low; the exact scale follows below.
        var sampleSize = 1
        // Example: for a 4000x3000 image, 4000/2 = 2000 ≥ 1280 gives a sample of 2, and 4000/4 =
        // 1000 stops the loop. That decodes at 2000x1500.
        while (maxOf(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val decoded = BitmapFactory.decodeFile(srcPath, options)
        val matrix = Matrix()
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        // Continuing the example, 1280/2000 = 0.64 gives 1280x960. Images already within MAX_SIDE
        // are never enlarged.
        if (scale < 1f) {
            matrix.postScale(scale, scale)
        }
        // The rotation is applied after the scale, in the same pass.
        matrix.postRotate(ExifInterface(srcPath).rotationDegrees.toFloat())
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        FileOutputStream(destPath).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        }
        return destPath
    }
}
