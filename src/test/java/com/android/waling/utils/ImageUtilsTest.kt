package com.android.waling.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilsTest {
    private val utils = ImageUtils()

    private fun solid(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun overlayPlacesAndRotatesThePart() {
        val base = solid(8, 8, Color.BLUE)
        val result = utils.overlayImage(base, ImageUtils.OverlayImage(solid(4, 2, Color.RED), 2, 3, 90f))!!
        assertEquals(Color.BLUE, base.getPixel(2, 3))
        assertEquals(Color.RED, result.getPixel(2, 3))
        assertEquals(Color.RED, result.getPixel(3, 6)) // rotated by 90 degrees: 2 wide, 4 high
        assertEquals(Color.BLUE, result.getPixel(4, 3))
        assertEquals(Color.BLUE, result.getPixel(2, 7))
    }

    @Test
    fun eraseClearsWhereThePartIsNotNearlyTransparent() {
        val part = solid(2, 1, Color.RED).apply { setPixel(1, 0, Color.argb(5, 255, 0, 0)) }
        val result = utils.eraseWithOverlay(solid(4, 4, Color.BLUE), ImageUtils.OverlayImage(part, 1, 1))
        assertEquals(0, Color.alpha(result.getPixel(1, 1)))
        assertEquals(Color.BLUE, result.getPixel(2, 1))
        assertEquals(Color.BLUE, result.getPixel(0, 0))
    }

    @Test
    fun adjustHslTurnsHueSaturationAndBrightness() {
        val red = solid(2, 2, Color.RED)
        val grey = utils.adjustHSL(red, 0f, 0f, 0f).getPixel(0, 0)
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))
        val turned = utils.adjustHSL(red, 180f, 1f, 0f).getPixel(0, 0)
        assertTrue(Color.red(turned) < Color.green(turned) && Color.red(turned) < Color.blue(turned))
        val brighter = utils.adjustHSL(solid(1, 1, Color.rgb(100, 100, 100)), 0f, 1f, 0.5f).getPixel(0, 0)
        assertEquals(164, Color.red(brighter), 1)
    }

    @Test
    fun dominantHueSkipsTransparentAndGreyPixels() {
        val mixed = solid(20, 20, Color.GREEN)
        for (x in 0 until 20) for (y in 0 until 10) mixed.setPixel(x, y, Color.GRAY)
        assertEquals(120f, utils.calculateDominantHue(mixed, 1))
        assertEquals(0f, utils.calculateDominantHue(solid(5, 5, Color.TRANSPARENT)))
    }

    @Test
    fun saveBitmapWritesAPngOrGivesNull() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "saved.png")
        val bitmap = solid(3, 3, Color.MAGENTA)
        assertEquals(bitmap, utils.saveBitmap(bitmap, file.absolutePath))
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(file.absolutePath).getPixel(1, 1))
        assertNull(utils.saveBitmap(bitmap, File(file, "not-a-dir/x.png").absolutePath))
    }

    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertTrue("$actual not within $delta of $expected", Math.abs(expected - actual) <= delta)
}
