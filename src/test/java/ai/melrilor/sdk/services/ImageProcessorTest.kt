/*
 * Checks ImageProcessor's cropping, view-to-bitmap mapping, rotation, scaling, compression and URI
 * loading on bitmaps drawn pixel by pixel. Sizes are compared exactly and colours within a
 * tolerance. Each test builds its input with draw and samples output pixels with assertColor,
 * because JPEG encoding and filtered scaling shift exact values. The calls that produce JPEG data
 * run inside runBlocking; the others are called directly.
 */
package ai.melrilor.sdk.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 9: ImageProcessor on bitmaps the test draws (Canvas scaling needs the native graphics mode). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProcessorTest {
    /**
     * Builds an ARGB_8888 bitmap from a colour function, mapping the flat index to x = it % w and
     * y = it / w, so row 0 is filled first.
     */
    private fun draw(w: Int, h: Int, px: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(w * h) { px(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
    /**
     * Compares only the red, green and blue bytes (shifts 16, 8 and 0), each within 47 of the
     * expected value, so JPEG artefacts and blended edges still pass while pure red and pure blue
     * stay far apart; alpha is never checked.
     */
    private fun assertColor(expected: Int, actual: Int) = listOf(16, 8, 0).forEach {
        assertTrue("pixel %08x, want %08x".format(actual, expected), abs((expected shr it and 255) - (actual shr it and 255)) < 48)
    }
    /**
     * Encodes at quality q, both to compare with ImageProcessor's own output and to write test
     * files.
     */
    private fun jpeg(b: Bitmap, q: Int) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, q, it) }.toByteArray()

    @Test fun capturesIdCardAndSelfieAsJpegDataUris() = runBlocking {
        // 2400x1600 photo shown in a 600x400 view (x4); red card at [400,1580) x [400,1144), blue elsewhere
        val photo = draw(2400, 1600) { x, y -> if (x in 400 until 1580 && y in 400 until 1144) Color.RED else Color.BLUE }
        // The frame times 4 is [400,1580) x [400,1144), exactly the red card and 1180x744 bitmap
        // pixels; it comes back halved as 590x372.
        val card = ImageProcessor.processIDCardImage(photo, RectF(100f, 100f, 395f, 286f), 600f, 400f)
        assertTrue(card.startsWith("data:image/jpeg;base64,"))
        val front = ImageProcessor.base64ToBitmap(card)
        assertEquals(590 to 372, front.width to front.height)
        // The corners and the centre are all red, so the crop lies inside the card with no blue
        // margin.
        for ((x, y) in listOf(3 to 3, 295 to 186, 586 to 368)) assertColor(Color.RED, front.getPixel(x, y))
        // plain base64 (no data URI header) decodes too
        assertEquals(590, ImageProcessor.base64ToBitmap(card.substringAfter(",")).width)

        // oval 100x125 at (250,100) grows by 20% a side to 140x175 at (230,75): 560x700 at (920,300), 100 rows above the card
        val selfie = ImageProcessor.base64ToBitmap(ImageProcessor.processSelfieImage(photo, RectF(250f, 100f, 350f, 225f), 600f, 400f))
        // The 560x700 crop widened to 590 gives 700 x 590 / 560 = 737.5, kept as 737.
        assertEquals(590 to 737, selfie.width to selfie.height)
        // Output row 40 is about crop row 38, inside the 100 blue rows above the card.
        assertColor(Color.BLUE, selfie.getPixel(295, 40))
        // Row 400 maps to about bitmap row 680 and column 295 to about bitmap column 1200, both
        // inside the card.
        assertColor(Color.RED, selfie.getPixel(295, 400))
        // Processing leaves the caller's bitmap usable.
        assertFalse(photo.isRecycled)
    }

    /**
     * In the first case the scale is 4000 / 1920 = 2.0833, and the 1440-wide image overhangs the
     * 1080 view by 180 per side (375 bitmap pixels), so x = (100 + 180) x 2.0833 = 583 and width =
     * 880 x 2.0833 = 1833, with fractions dropped. In the clamped case the width of 400 from x 800
     * is cut to the 200 left in the bitmap. In the padding case the left, right and bottom edges
     * stop at the view's 0, 90 and 100.
     */
    @Test fun mapsViewFrameOntoBitmapOfAnotherAspect() {
        // bitmap wider than the view: heights match, sides cut evenly (3000x4000 in 1080x1920: scale 2.083, x offset 375)
        assertEquals(ImageProcessor.CropCoordinates(583, 1041, 1833, 1156),
            ImageProcessor.calculateCropCoordinates(3000, 4000, 1080f, 1920f, 100f, 500f, 880f, 555f))
        // bitmap taller than the view: widths match, y offset 500
        assertEquals(ImageProcessor.CropCoordinates(100, 700, 400, 200),
            ImageProcessor.calculateCropCoordinates(1000, 2000, 500f, 500f, 50f, 100f, 200f, 100f))
        // a frame running past the bitmap is clamped to it
        assertEquals(ImageProcessor.CropCoordinates(800, 1300, 200, 400),
            ImageProcessor.calculateCropCoordinates(1000, 2000, 500f, 500f, 400f, 400f, 200f, 200f))
        // selfie padding stays inside the view
        assertEquals(RectF(0f, 6f, 90f, 100f), ImageProcessor.expandRectWithPadding(RectF(10f, 20f, 80f, 90f), 0.4f, 90f, 100f))
    }

    @Test fun rotatesAndFlipsByPixelPosition() {
        // 40x20, red top-left quadrant
        val src = draw(40, 20) { x, y -> if (x < 20 && y < 10) Color.RED else Color.BLUE }
        // A quarter turn swaps width and height, and the red 20x10 block moves to columns 10..19,
        // rows 0..19.
        val turned = ImageProcessor.rotateBitmap(src, 90f) // clockwise: top-left goes top-right
        assertEquals(20 to 40, turned.width to turned.height)
        assertColor(Color.RED, turned.getPixel(15, 5))
        assertColor(Color.BLUE, turned.getPixel(5, 5))
        // A zero angle returns the same instance, not a copy.
        assertSame(src, ImageProcessor.rotateBitmap(src, 0f))
        val flipped = ImageProcessor.flipBitmapHorizontally(src)
        assertEquals(40 to 20, flipped.width to flipped.height)
        // Mirroring columns moves the red block to x 20..39 in the same rows.
        assertColor(Color.RED, flipped.getPixel(30, 5))
        assertColor(Color.BLUE, flipped.getPixel(5, 5))
    }

    @Test fun thumbnailsAndScaleDownKeepAspect() {
        val big = draw(400, 300) { x, _ -> if (x < 200) Color.RED else Color.BLUE }
        // The longer side, 400, becomes 100 and the height follows: 300 x 100 / 400 = 75.
        val thumb = ImageProcessor.createThumbnail(big, 100)
        assertEquals(100 to 75, thumb.width to thumb.height)
        assertColor(Color.RED, thumb.getPixel(20, 37))
        assertColor(Color.BLUE, thumb.getPixel(80, 37))
        val small = draw(50, 40) { _, _ -> Color.RED }
        assertEquals(100 to 80, ImageProcessor.createThumbnail(small, 100).let { it.width to it.height }) // thumbnails enlarge
        assertSame(small, ImageProcessor.scaleDownIfNeeded(small, 100))                                   // scale down never does
        // Here the height is the longer side, so it becomes 100 and the width becomes 75.
        assertEquals(75 to 100, ImageProcessor.scaleDownIfNeeded(draw(300, 400) { _, _ -> Color.RED }, 100).let { it.width to it.height })
        // 900 x 590 / 1200 = 442.5, truncated to 442.
        assertEquals(590 to 442, ImageProcessor.resizeBitmapMaintainAspect(draw(1200, 900) { _, _ -> Color.RED }, 590).let { it.width to it.height })
    }

    @Test fun compressToSizeHonoursLimitOrStopsAtLowestQuality() = runBlocking {
        val rnd = Random(7)
        // Random(7) makes every run encode the same noise, and noise compresses poorly.
        val noise = draw(400, 400) { _, _ -> Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)) }
        // Being over 60 KB at quality 95 forces the method to lower its quality to meet the limit.
        assertTrue(jpeg(noise, 95).size / 1024 > 60)
        val fit = ImageProcessor.compressBitmapToSize(noise, 60)
        assertTrue("${fit.size}", fit.size / 1024 <= 60)
        // The smaller result must still decode as an image.
        assertNotNull(BitmapFactory.decodeByteArray(fit, 0, fit.size))
        // unreachable limit: the quality-15 encoding comes back
        assertArrayEquals(jpeg(noise, 15), ImageProcessor.compressBitmapToSize(noise, 0))
    }

    @Test fun loadsFromUriDownsamplingLargeImagesAndRejectsNonImages() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(ctx.cacheDir, "big.jpg")
        // A solid red source keeps the colour check independent of which pixels the downsampling
        // keeps.
        file.writeBytes(jpeg(Bitmap.createBitmap(4100, 4100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, 80))
        val loaded = ImageProcessor.loadBitmapFromUri(ctx, Uri.fromFile(file))
        // Each side of the 4100x4100 source is halved on loading.
        assertEquals(2050 to 2050, loaded.width to loaded.height)
        assertColor(Color.RED, loaded.getPixel(1000, 1000))
        val text = File(ctx.cacheDir, "note.jpg").apply { writeText("not an image") }
        // Text under a .jpg name fails to decode and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ImageProcessor.loadBitmapFromUri(ctx, Uri.fromFile(text)) }
    }
}
