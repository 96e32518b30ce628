/*
 * Runs a solid red bitmap through the bitmap helpers: encoding to bytes and back, drawable
 * conversion, aspect-preserving scaling, centering matrices, view snapshots and saving to a file.
 * NATIVE graphics mode gives real pixel data, which every getPixel assertion relies on.
 */
package com.melberen.common.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The bitmap is 200 by 100, and its 2:1 aspect ratio drives the zoom expectation.
     */
    private val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun convertsScalesCentresAndSaves() {
        val decoded = bitmap.toBytes().toBitmap()
        assertEquals(200 to 100, decoded.width to decoded.height)
        assertEquals(Color.RED, decoded.getPixel(5, 5))

        val shape = GradientDrawable().apply { setSize(10, 20); setColor(Color.BLUE) }
        val drawn = shape.toBitmap()
        assertEquals(10 to 20, drawn.width to drawn.height)
        assertEquals(Color.BLUE, drawn.getPixel(5, 5))
        // toDrawable is expected to wrap this very bitmap instance, not a copy of it.
        assertSame(bitmap, (bitmap.toDrawable(getContextGlobal()) as BitmapDrawable).bitmap)

        val zoomed = bitmap.zoomBitmap(100, 100)
        // Fitting 200×100 into a 100×100 box takes the smaller scale, 0.5, which gives 100×50.
        assertEquals(100 to 50, zoomed.width to zoomed.height)

        // shift returns the translation that centerIn writes into the matrix for a bitmap of the
        // given size in a 100×100 box.
        fun shift(width: Int, height: Int) = FloatArray(9).also {
            Matrix().apply { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).centerIn(100, 100, this) }.getValues(it)
        }.let { it[Matrix.MTRANS_X] to it[Matrix.MTRANS_Y] }
        // A 50×50 bitmap leaves 50 spare pixels on each axis, half of which is 25; an axis at or
        // above 100 gets no offset, so 200×40 gives x 0 and y (100−40)/2 = 30.
        assertEquals(25f to 25f, shift(50, 50))
        assertEquals(25f to 0f, shift(50, 200))
        assertEquals(0f to 30f, shift(200, 40))
        assertEquals(0f to 0f, shift(200, 200))

        // The minimum sizes give the never-measured view 30×40, which getCacheBitmap is expected
        // to use as the bitmap size.
        val view = View(getContextGlobal()).apply { minimumWidth = 30; minimumHeight = 40; setBackgroundColor(Color.GREEN) }
        val cached = view.getCacheBitmap()
        assertEquals(30 to 40, cached.width to cached.height)
        assertEquals(Color.GREEN, cached.getPixel(3, 3))

        val file = File(tmp.root, "red.png")
        bitmap.saveImage(file)
        // The saved file must equal toBytes output byte for byte, so both must encode with the
        // same format and quality.
        assertArrayEquals(bitmap.toBytes(), file.readBytes())
    }
}
