/*
 * Composites, erases, rotates, recolours, saves and analyses Android bitmaps. overlayImage and
 * eraseWithOverlay both take an OverlayImage, rotate its bitmap through rotateBitmap when angle is
 * non-zero, and place it at x, y on a new bitmap built from the base. The first paints the overlay
 * on top, and the second cuts the overlay's opaque shape out of the base. calculateDominantHue
 * finds the most common saturated hue, and adjustHSL applies hue rotation, saturation and
 * brightness in one ColorMatrix pass. Every method adds its elapsed milliseconds to a shared
 * per-method total in a finally block, so calls that throw or return early are counted too.
 */
package com.android.waling.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.cos
import kotlin.math.sin

class ImageUtils{

    companion object {
        /**
         * Running totals in milliseconds, keyed by method name. The map lives in the companion, so
         * all ImageUtils instances add to the same entries through getOrDefault plus the new
         * duration.
         */
        private val methodTimingMap = mutableMapOf<String, Long>()
    }
    
    /**
     * x and y are the top-left corner, in base-bitmap pixels, where the overlay is drawn after
     * rotation. angle is in degrees.
     */
    data class OverlayImage(
        val bitmap: Bitmap,
        val x: Int,
        val y: Int,
        val angle: Float = 0f,
        val dominantHue: Float = 0f
    )

    fun overlayImage(baseBitmap: Bitmap, overlayImage: OverlayImage): Bitmap? {
        val startTime = System.currentTimeMillis()
        try {
            // A base bitmap whose config is unknown yields null before anything is drawn. The
            // finally block still records the time.
            val config = baseBitmap.config ?: return null
            val result = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, config)
            result ?: return null
            val canvas = Canvas(result)
            // The base is drawn first, so the overlay lands above it with the default source-over
            // blending of a null Paint. Overlay pixels past the base edges are clipped.
            canvas.drawBitmap(baseBitmap, 0f, 0f, null)

            val rotatedBitmap = if (overlayImage.angle != 0f) {
                rotateBitmap(overlayImage.bitmap, overlayImage.angle)
            } else {
                overlayImage.bitmap
            }
            // x and y place the rotated bitmap's bounding box, not the original rectangle. A
            // 100x50 overlay turned 90 degrees becomes 50x100, so its visual centre moves unless
            // the caller adjusts for it.
            canvas.drawBitmap(rotatedBitmap, overlayImage.x.toFloat(), overlayImage.y.toFloat(), null)

            return result
        } finally {
            val endTime = System.currentTimeMillis()
            val timeTaken = endTime - startTime
            methodTimingMap["overlayImage"] = methodTimingMap.getOrDefault("overlayImage", 0L) + timeTaken
            Log.d("ImageUtils", "overlayImage execution time: $timeTaken ms")
        }
    }

    fun eraseWithOverlay(baseBitmap: Bitmap, overlayImage: OverlayImage): Bitmap {
        val startTime = System.currentTimeMillis()
        try {
            // The copy is forced to a mutable ARGB_8888 bitmap. The canvas can then draw into it,
            // and it has an alpha channel to erase into whatever the base's own config is.
            val result = baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)

            val rotatedOverlay = if (overlayImage.angle != 0f) {
                rotateBitmap(overlayImage.bitmap, overlayImage.angle)
            } else {
                overlayImage.bitmap
            }

            val overlayMask = Bitmap.createBitmap(
                rotatedOverlay.width, 
                rotatedOverlay.height, 
                Bitmap.Config.ARGB_8888
            )

            val pixels = IntArray(rotatedOverlay.width * rotatedOverlay.height)
            rotatedOverlay.getPixels(pixels, 0, rotatedOverlay.width, 0, 0, rotatedOverlay.width, rotatedOverlay.height)
            
            // Alpha is thresholded at 5. An overlay pixel with alpha 6 or more becomes opaque
            // black and erases the base fully. Alpha 0 to 5 becomes transparent and keeps the
            // base, so faint antialiased edges erase completely or not at all.
            for (i in pixels.indices) {
                if (Color.alpha(pixels[i]) > 5) {
                    pixels[i] = Color.BLACK
                } else {
                    pixels[i] = Color.TRANSPARENT
                }
            }
            
            overlayMask.setPixels(pixels, 0, rotatedOverlay.width, 0, 0, rotatedOverlay.width, rotatedOverlay.height)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // DST_OUT keeps the destination only where the source is transparent. Base pixels
            // under the black mask end with alpha 0, and pixels under transparent mask areas are
            // untouched.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            canvas.drawBitmap(overlayMask, overlayImage.x.toFloat(), overlayImage.y.toFloat(), paint)

            return result
        } finally {
            val endTime = System.currentTimeMillis()
            val timeTaken = endTime - startTime
            methodTimingMap["eraseWithOverlay"] = methodTimingMap.getOrDefault("eraseWithOverlay", 0L) + timeTaken
            Log.d("ImageUtils", "eraseWithOverlay execution time: $timeTaken ms")
        }
    }

    /**
     * createBitmap with a matrix sizes the output to the rotated bounds and shifts the content
     * into it, so no corner is cut off. With filter set to true the resampled edges are smoothed.
     * Positive angles turn clockwise on screen.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val startTime = System.currentTimeMillis()
        try {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } finally {
            val endTime = System.currentTimeMillis()
            val timeTaken = endTime - startTime
            methodTimingMap["rotateBitmap"] = methodTimingMap.getOrDefault("rotateBitmap", 0L) + timeTaken
            Log.d("ImageUtils", "rotateBitmap execution time: $timeTaken ms")
        }
    }

    /**
     * Returns the bitmap it was given when writing succeeds. Returns null when opening or writing
     * the file throws an IOException, such as a missing parent directory. An existing file at the
     * path is overwritten.
     */
    fun saveBitmap(bitmap: Bitmap, savePath: String): Bitmap? {
        val startTime = System.currentTimeMillis()
        try {
            val file = File(savePath)
            val fos = FileOutputStream(file)
            // PNG is lossless, so the quality value is ignored. Success here only means no
            // IOException was thrown. The stream is closed either way.
            fos.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
            return bitmap
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } finally {
            val endTime = System.currentTimeMillis()
            val timeTaken = endTime - startTime
            methodTimingMap["saveBitmap"] = methodTimingMap.getOrDefault("saveBitmap", 0L) + timeTaken
            Log.d("ImageUtils", "saveBitmap execution time: $timeTaken ms")
        }
    }

    /**
     * 调整图片的色相、饱和度和明度
     * @param bitmap 源图片
     * @param hue 色相调整值（角度）
     * @param saturation 饱和度
     * @param brightness 明度调整值
     * @return 调整后的图片
     */
    fun adjustHSL(bitmap: Bitmap, hue: Float, saturation: Float, brightness: Float): Bitmap {
        val startTime = System.currentTimeMillis()
        try {
            // Folds any angle into the range 0 to 360. For example, -30 gives (-30 + 360) % 360 =
            // 330, and 400 gives (40 + 360) % 360 = 40.
            val h = (hue % 360 + 360) % 360

            val hueMatrix = ColorMatrix()
            val hueRad = Math.toRadians(h.toDouble())
            val cosVal = cos(hueRad).toFloat()
            val sinVal = sin(hueRad).toFloat()

            // Rotates the RGB colours by h degrees while leaving alpha unchanged through the
            // fourth row and column. At h = 0 (cos 1, sin 0) the first two rows reduce to the
            // identity, and the third comes within 0.001 of it.
            hueMatrix.set(
                floatArrayOf(
                    0.299f + 0.701f * cosVal + 0.168f * sinVal, 0.587f - 0.587f * cosVal + 0.330f * sinVal, 0.114f - 0.114f * cosVal - 0.497f * sinVal, 0f, 0f,
                    0.299f - 0.299f * cosVal - 0.328f * sinVal, 0.587f + 0.413f * cosVal + 0.035f * sinVal, 0.114f - 0.114f * cosVal + 0.292f * sinVal, 0f, 0f,
                    0.299f - 0.300f * cosVal + 1.250f * sinVal, 0.587f - 0.588f * cosVal - 1.050f * sinVal, 0.114f + 0.886f * cosVal - 0.203f * sinVal, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f
                )
            )

            val saturationMatrix = ColorMatrix()
            // A value of 0 turns the image grey, 1 leaves colours as they are, and values above 1
            // make them stronger.
            saturationMatrix.setSaturation(saturation)

            // Adds brightness * 128 to each of red, green and blue, leaving alpha alone. A value
            // of 0.5 adds 64 and -1 subtracts 128, with each channel clamped to 0..255 when drawn.
            val brightnessMatrix = ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, brightness * 128f,
                    0f, 1f, 0f, 0f, brightness * 128f,
                    0f, 0f, 1f, 0f, brightness * 128f,
                    0f, 0f, 0f, 1f, 0f
                )
            )

            val finalMatrix = ColorMatrix()
            // Each postConcat applies its matrix after those already combined. Pixels are
            // therefore hue-rotated first, then saturated, then brightened, all in a single draw.
            finalMatrix.postConcat(hueMatrix)
            finalMatrix.postConcat(saturationMatrix)
            finalMatrix.postConcat(brightnessMatrix)

            // The output is always ARGB_8888 at the source's size, whatever the source's config.
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.colorFilter = ColorMatrixColorFilter(finalMatrix)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return result
        } finally {
            val endTime = System.currentTimeMillis()
            methodTimingMap["adjustHSL"] = methodTimingMap.getOrDefault("adjustHSL", 0L) + (endTime - startTime)
            Log.d("ImageUtils", "adjustHSL execution time: ${endTime - startTime} ms")
        }
    }

    /**
     * sampleSize must be positive, or the step ranges throw IllegalArgumentException. The default
     * of 10 on a 100x50 bitmap reads a 10 by 5 grid, 50 pixels in all.
     */
    fun calculateDominantHue(bitmap: Bitmap, sampleSize: Int = 10): Float {
        val startTime = System.currentTimeMillis()
        try {
            val hueHistogram = IntArray(360)

            val width = bitmap.width
            val height = bitmap.height
            
            val hsv = FloatArray(3)
            
            for (y in 0 until height step sampleSize) {
                for (x in 0 until width step sampleSize) {
                    val color = bitmap.getPixel(x, y)
                    // 跳过纯透明或接近透明的像素
                    if (Color.alpha(color) > 25) {
                        Color.colorToHSV(color, hsv)
                        // colorToHSV gives a hue from 0 up to but not including 360, so truncation
                        // indexes the 360-slot histogram directly. A hue of 359.7 counts in bucket
                        // 359.
                        val h = hsv[0].toInt()
                        
                        // 增加饱和度的判断，防止灰色对结果的干扰
                        if (hsv[1] > 0.15f) {
                            hueHistogram[h]++
                        }
                    }
                }
            }
            
            var maxCount = 0
            var dominantHue = 0f
            
            for (i in 0 until 360) {
                // The strict comparison keeps the first maximum found, so a tie goes to the lowest
                // hue.
                if (hueHistogram[i] > maxCount) {
                    maxCount = hueHistogram[i]
                    dominantHue = i.toFloat()
                }
            }
            
            // Returns 0 both when no sampled pixel qualified and when hue 0 has the most votes.
            // The two cases give the same value.
            return if (maxCount > 0) dominantHue else 0f
        } finally {
            val endTime = System.currentTimeMillis()
            methodTimingMap["calculateDominantHue"] = methodTimingMap.getOrDefault("calculateDominantHue", 0L) + (endTime - startTime)
            Log.d("ImageUtils", "calculateDominantHue execution time: ${endTime - startTime} ms")
        }
    }

}
