/*
 * Shrinks bitmaps to fit inside a width-by-height bound taken from a "scale" query value written
 * as WIDTHxHEIGHT. The parse methods turn a query string or a full URL into a ScaleSize.
 * scaleBitmap then applies that size through scaleToFit, or returns the bitmap unchanged when no
 * size is given.
 */
package app.service.request

import android.graphics.Bitmap
import android.net.Uri
import kotlin.math.min

internal object ImageScaler {

    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, scale: ScaleSize?) = scale?.let { scaleToFit(bitmap, it.width, it.height) } ?: bitmap

    @JvmStatic
    fun scaleToFit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // Determine the scale factor (shouldn't be scaled up)
        if (originalWidth > maxWidth || originalHeight > maxHeight) {
            // One factor for both axes keeps the aspect ratio. For example, 2000x1000 into a
            // 500x500 bound gives min(0.25, 0.5) = 0.25, so the result is 500x250.
            val scale = min(maxWidth / originalWidth.toDouble(), maxHeight / originalHeight.toDouble())
            // The floor of 1 keeps very thin images from getting a zero dimension.
            val newWidth = (originalWidth * scale).toInt().coerceAtLeast(1)
            val newHeight = (originalHeight * scale).toInt().coerceAtLeast(1)

            // Scale the bitmap
            return synchronized(bitmap) {
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false).also {
                    // The source bitmap is recycled once the scaled copy exists, so callers must
                    // use only the returned bitmap.
                    bitmap.recycle()
                }
            }
        }

        return bitmap
    }

    /**
     * Parses the "scale" query parameter given as <width>x<height>
     */
    @JvmStatic
    fun parseScale(uri: Uri): ScaleSize? = uri.getQueryParameter("scale")?.takeIf { it.isNotEmpty() }?.let {
        val num = it.split("x")
        ScaleSize(num[0].toInt(), num[1].toInt())
    }

    @JvmStatic
    fun parseScaleQuery(scaleQuery: String?): ScaleSize? = scaleQuery?.let {
        // Wrapping the raw query in a Uri lets parseScale read "scale" from a string such as
        // "scale=100x200".
        val baseUri = Uri.Builder().encodedQuery(scaleQuery).build()
        parseScale(baseUri)
    }

    @JvmStatic
    fun parseScaleUrl(imageUrl: String?): ScaleSize? = imageUrl?.let {
        parseScale(Uri.parse(imageUrl))
    }

    class ScaleSize(val width: Int, val height: Int)
}
