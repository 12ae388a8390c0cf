package ai.melrilor.sdk.services

import ai.melrilor.sdk.services.CaptureGate.CaptureHint.*
import ai.melrilor.sdk.services.ImageQualityAnalyzer.QualityHint
import android.graphics.Bitmap
import android.graphics.RectF
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 10: card detection, image quality and the capture gate on frames the test draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameChecksTest {
    private fun g(v: Int) = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
    private fun draw(w: Int, h: Int, px: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(w * h) { px(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
    private fun checker(x: Int, y: Int, lo: Int, hi: Int, sq: Int = 8) = g(if ((x / sq + y / sq) % 2 == 0) lo else hi)

    /** 480x360 frame (detector works on 240x180, 15 px cells): textured cards (l, t, r, b) on a plain background. */
    private fun frame(vararg cards: IntArray, bg: Int = 90, lo: Int = 40, hi: Int = 230, w: Int = 480, h: Int = 360) = draw(w, h) { x, y ->
        if (cards.any { x in it[0] until it[2] && y in it[1] until it[3] }) checker(x, y, lo, hi) else g(bg)
    }
    private val card = intArrayOf(90, 90, 390, 270) // cells 3..12 x 3..8
    private val blank = draw(480, 360) { _, _ -> g(128) }

    @Test fun cardDetectorFindsDrawnCardAndNothingOnBlankFrame() {
        val hit = CardDetector().detect(frame(card))
        assertTrue(hit.found && hit.isGoodCapture)
        assertEquals(RectF(0.1875f, 0.25f, 0.8125f, 0.75f), hit.boundingBox)
        assertEquals(300f / 180f, hit.aspectRatio, 1e-4f) // in the frame's pixels
        // A 480x300 card in a 16:9 frame keeps its own shape (its box is 0.75 x 0.833 of the frame)
        val wide = CardDetector().detect(frame(intArrayOf(80, 30, 560, 330), w = 640, h = 360))
        assertEquals(1.6f, wide.aspectRatio, 1e-4f)
        assertTrue(wide.isGoodCapture)
        val miss = CardDetector().detect(blank)
        assertFalse(miss.found)
        assertNull(miss.boundingBox)
        assertEquals(127f, miss.brightness, 1f)
    }

    @Test fun cardDetectorKeepsLargestBlobAndRejectsSmallOrClippedOnes() {
        val d = CardDetector()
        // 3x3 cells: under the 10-cell minimum
        assertFalse(d.detect(frame(intArrayOf(90, 90, 180, 180))).found)
        // 10-cell patches scanned before and after the card: the largest group gives the box
        assertEquals(RectF(0.1875f, 0.25f, 0.8125f, 0.75f),
            d.detect(frame(intArrayOf(0, 0, 150, 60), card, intArrayOf(0, 300, 150, 360))).boundingBox)
        // touching the left edge: left corners hidden, not a good capture
        val clipped = d.detect(frame(intArrayOf(0, 90, 300, 270)))
        assertTrue(clipped.found)
        assertEquals(CardDetector.CornersVisible(false, true, false, true), clipped.cornersVisible)
        assertFalse(clipped.isGoodCapture)
    }

    @Test fun qualityAnalyzerPassesSharpFrameAndFlagsBlurryOne() {
        val q = ImageQualityAnalyzer()
        val sharp = draw(400, 300) { x, y -> checker(x, y, 0, 255, 4) }
        val r = q.analyze(sharp)
        assertEquals(QualityHint.GOOD, r.hint)
        assertTrue(r.isGoodQuality)
        assertFalse(q.isBlurry(sharp))
        val ramp = draw(400, 300) { x, _ -> g(x * 255 / 399) } // smooth: no edges, good light and contrast
        assertTrue(q.isBlurry(ramp))
        assertEquals(QualityHint.TOO_BLURRY, q.analyze(ramp).hint)
    }

    @Test fun qualityHintsFollowPriority() {
        val q = ImageQualityAnalyzer()
        fun hint(lo: Int, hi: Int) = q.analyze(draw(400, 300) { x, y -> checker(x, y, lo, hi, 4) }).hint
        assertEquals(QualityHint.TOO_DARK, hint(0, 40))        // also low contrast: darkness first
        assertEquals(QualityHint.TOO_BRIGHT, hint(215, 255))
        assertEquals(QualityHint.LOW_CONTRAST, hint(120, 160))
        val flat = q.analyze(blank)                             // no contrast and no sharpness
        assertEquals(QualityHint.LOW_CONTRAST, flat.hint)
        assertFalse(flat.isSharp)
    }

    @Test fun captureGateNeedsStableFramesAndResetClearsThem() {
        val gate = CaptureGate()
        val f = frame(card)
        val first = gate.evaluate(f)
        assertTrue(first.gates.allPass)
        assertFalse(first.canCapture)
        assertEquals(HOLD_STILL, first.hint)
        assertEquals("Hold still...", gate.getHintMessage(first.hint))
        val second = gate.evaluate(f)
        assertTrue(second.canCapture)
        assertEquals(READY, second.hint)
        assertEquals("Ready to capture", gate.getHintMessage(READY))
        assertEquals(0xFF22C55E.toInt(), gate.getFrameColor(READY))
        gate.reset()
        assertFalse(gate.evaluate(f).canCapture)
    }

    @Test fun captureGateWindowHoldsOnlyLastFourFrames() {
        val gate = CaptureGate()
        val good = frame(card)
        gate.evaluate(good)
        gate.evaluate(blank)
        assertTrue(gate.evaluate(good).canCapture) // two of the last four pass
        repeat(3) { gate.evaluate(blank) }
        val r = gate.evaluate(good)                // older passes have left the window
        assertFalse(r.canCapture)
        assertEquals(HOLD_STILL, r.hint)
        assertEquals(0.25f, r.stabilityProgress, 1e-6f)
    }

    @Test fun captureGateHintAndColourPerFrameState() {
        val gate = CaptureGate()
        val hints = listOf(
            gate.evaluate(blank),
            gate.evaluate(frame(intArrayOf(90, 90, 210, 180))),          // 12 cells: too small
            gate.evaluate(draw(480, 360) { x, y -> checker(x, y, 0, 255, 4) }), // fills the frame
            gate.evaluate(frame(intArrayOf(0, 90, 300, 270))),
            gate.evaluate(frame(intArrayOf(90, 30, 390, 330))),          // square box
            gate.evaluate(frame(card, bg = 10, lo = 0, hi = 60)),
            gate.evaluate(frame(card, bg = 240, lo = 190, hi = 255)),
            gate.evaluate(frame(card), RectF(0.1f, 0.1f, 0.9f, 0.9f)),   // card covers too little of the guide
        ).map { it.hint }
        assertEquals(listOf(SEARCHING, MOVE_CLOSER, MOVE_BACK, CARD_CLIPPED, ALIGN_CARD, TOO_DARK, TOO_BRIGHT, ALMOST_THERE), hints)
        assertEquals("Position your ID in the frame", gate.getHintMessage(SEARCHING))
        assertEquals("Almost there...", gate.getHintMessage(ALMOST_THERE))
        assertEquals(List(7) { 0xFFEF4444.toInt() } + 0xFFFBBF24.toInt(), hints.map(gate::getFrameColor))
        // the guide the card fills passes
        assertTrue(gate.evaluate(frame(card), RectF(0.1875f, 0.25f, 0.8125f, 0.75f)).gates.guideFillOk)
    }
}
