/*
 * Decides, frame by frame, whether a camera image of an ID card is good enough to capture and
 * which on-screen hint to show. Each evaluate call runs card detection and image-quality analysis
 * on the bitmap, folds the results into seven pass/fail gates, and pushes the all-pass outcome
 * into a short rolling window shared across calls. Capture is allowed only when the current frame
 * passes every gate and enough recent frames also passed. Callers should call reset between
 * capture sessions so older frames do not count, and can map the returned hint to a message and
 * frame color.
 */
package ai.melrilor.sdk.services

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

private const val TAG = "MelrilorSDK:CaptureGate"

class CaptureGate {

    private val cardDetector = CardDetector()
    private val qualityAnalyzer = ImageQualityAnalyzer()

    /**
     * Rolling window of all-pass outcomes from the most recent evaluate calls, oldest first,
     * holding at most STABILITY_FRAMES entries.
     */
    private val recentResults = ArrayDeque<Boolean>(STABILITY_FRAMES)

    data class GateResult(
        val canCapture: Boolean,
        val hint: CaptureHint,
        val gates: Gates,
        val cardDetection: CardDetector.CardDetection,
        val qualityResult: ImageQualityAnalyzer.QualityResult,
        val stabilityProgress: Float
    )

    data class Gates(
        val cardFound: Boolean,
        val areaOk: Boolean,
        val guideFillOk: Boolean,
        val aspectOk: Boolean,
        val cornersVisible: Boolean,
        val sharpnessOk: Boolean,
        val brightnessOk: Boolean
    ) {
        // Hard-coded to match the seven flags counted in passCount, so adding a gate means
        // updating both.
        val totalGates = 7
        val allPass: Boolean
            get() = cardFound && areaOk && guideFillOk && aspectOk &&
                    cornersVisible && sharpnessOk && brightnessOk

        val passCount: Int
            get() = listOf(cardFound, areaOk, guideFillOk, aspectOk,
                cornersVisible, sharpnessOk, brightnessOk).count { it }
    }

    enum class CaptureHint {
        SEARCHING,
        MOVE_CLOSER,
        MOVE_BACK,
        CARD_CLIPPED,
        ALIGN_CARD,
        TOO_DARK,
        TOO_BRIGHT,
        HOLD_STEADY,
        ALMOST_THERE,
        READY,
        HOLD_STILL
    }

    /**
     * The card detection and quality result are computed once here and passed to both the gate
     * check and the hint choice, so both always judge the same frame.
     */
    fun evaluate(
        bitmap: Bitmap,
        guideRect: RectF? = null
    ): GateResult {
        val cardDetection = cardDetector.detect(bitmap)

        val qualityResult = qualityAnalyzer.analyze(bitmap)

        val gates = evaluateGates(cardDetection, qualityResult, guideRect)

        // The window is trimmed after appending, so it holds the last four outcomes; before four
        // frames it holds fewer, and progress is still divided by four.
        recentResults.addLast(gates.allPass)
        if (recentResults.size > STABILITY_FRAMES) {
            recentResults.removeFirst()
        }

        val stableFrames = recentResults.count { it }
        val stabilityProgress = stableFrames.toFloat() / STABILITY_FRAMES
        // Needs at least two of the last four frames passing: for example, with outcomes [F, T, F,
        // T], stableFrames is 2, progress is 0.5 and stability is met.
        val stabilityMet = stableFrames >= STABILITY_FRAMES / 2

        val hint = determineHint(gates, cardDetection, qualityResult, stabilityMet)

        Log.d(TAG, "Gate evaluation: ${gates.passCount}/${gates.totalGates} gates, " +
                "stability=${String.format("%.0f", stabilityProgress * 100)}%, hint=$hint, canCapture=${gates.allPass && stabilityMet}")

        return GateResult(
            canCapture = gates.allPass && stabilityMet,
            hint = hint,
            gates = gates,
            cardDetection = cardDetection,
            qualityResult = qualityResult,
            stabilityProgress = stabilityProgress
        )
    }

    private fun evaluateGates(
        cardDetection: CardDetector.CardDetection,
        qualityResult: ImageQualityAnalyzer.QualityResult,
        guideRect: RectF?
    ): Gates {
        val cardFound = cardDetection.found
        val areaOk = cardDetection.areaRatio in MIN_AREA_RATIO..MAX_AREA_RATIO
        // With a guide rect and a bounding box, the card must cover at least 80% of the guide's
        // area. Otherwise this falls back to the lower area bound alone, and the upper bound is
        // left to areaOk.
        val guideFillOk = when {
            guideRect != null && cardDetection.boundingBox != null -> {
                // Actual guide-overlay overlap.
                calculateGuideFill(cardDetection.boundingBox, guideRect) >= MIN_GUIDE_FILL
            }
            cardDetection.areaRatio >= MIN_AREA_RATIO -> {
                // No guide rect - fall back to the area-ratio check.
                true
            }
            else -> {
                // Card area ratio is below minimum - guide fill is false
                false
            }
        }
        // Inclusive width-to-height range, so a card seen edge-on or turned far from its long side
        // fails this gate.
        val aspectOk = cardDetection.aspectRatio in CardDetector.ASPECT_MIN..CardDetector.ASPECT_MAX
        val cornersVisible = cardDetection.cornersVisible.allVisible
        val sharpnessOk = qualityResult.isSharp
        val brightnessOk = qualityResult.isBrightnessOk

        return Gates(
            cardFound = cardFound,
            areaOk = areaOk,
            guideFillOk = guideFillOk,
            aspectOk = aspectOk,
            cornersVisible = cornersVisible,
            sharpnessOk = sharpnessOk,
            brightnessOk = brightnessOk
        )
    }

    /**
     * Returns the share of the guide's area covered by the card box, not intersection-over-union.
     * For example, a 100x100 guide with a 90x90 card box fully inside gives 8100/10000 = 0.81,
     * which passes the 0.8 minimum.
     */
    private fun calculateGuideFill(cardBox: RectF, guideRect: RectF): Float {
        val intersectLeft = maxOf(cardBox.left, guideRect.left)
        val intersectTop = maxOf(cardBox.top, guideRect.top)
        val intersectRight = minOf(cardBox.right, guideRect.right)
        val intersectBottom = minOf(cardBox.bottom, guideRect.bottom)

        if (intersectRight <= intersectLeft || intersectBottom <= intersectTop) {
            return 0f
        }

        val intersectArea = (intersectRight - intersectLeft) * (intersectBottom - intersectTop)
        val guideArea = guideRect.width() * guideRect.height()

        // A zero-area guide yields 0 rather than dividing by zero.
        return if (guideArea > 0f) intersectArea / guideArea else 0f
    }

    private fun determineHint(
        gates: Gates,
        cardDetection: CardDetector.CardDetection,
        qualityResult: ImageQualityAnalyzer.QualityResult,
        stabilityMet: Boolean
    ): CaptureHint {
        // The first matching branch wins, so the user sees the most basic problem first.
        // HOLD_STILL means every gate passes but the stability window is not yet met.
        return when {
            !gates.cardFound -> CaptureHint.SEARCHING
            cardDetection.areaRatio < MIN_AREA_RATIO -> CaptureHint.MOVE_CLOSER
            cardDetection.areaRatio > MAX_AREA_RATIO -> CaptureHint.MOVE_BACK
            !gates.cornersVisible -> CaptureHint.CARD_CLIPPED
            !gates.aspectOk -> CaptureHint.ALIGN_CARD
            // These thresholds come straight from the raw brightness value, not from
            // isBrightnessOk. A frame that fails the brightness gate but lies within 60..200 falls
            // through to ALMOST_THERE.
            qualityResult.brightness < ImageQualityAnalyzer.MIN_BRIGHTNESS -> CaptureHint.TOO_DARK
            qualityResult.brightness > ImageQualityAnalyzer.MAX_BRIGHTNESS -> CaptureHint.TOO_BRIGHT
            !gates.sharpnessOk -> CaptureHint.HOLD_STEADY
            gates.allPass && !stabilityMet -> CaptureHint.HOLD_STILL
            gates.allPass -> CaptureHint.READY
            else -> CaptureHint.ALMOST_THERE
        }
    }

    /**
     * Clears the stability window, so the next evaluate starts with no passing history.
     */
    fun reset() {
        recentResults.clear()
    }

    fun getHintMessage(hint: CaptureHint): String = when (hint) {
        CaptureHint.SEARCHING -> "Position your ID in the frame"
        CaptureHint.MOVE_CLOSER -> "Move closer"
        CaptureHint.MOVE_BACK -> "Move back a little"
        CaptureHint.CARD_CLIPPED -> "Fit the whole card in the frame"
        CaptureHint.ALIGN_CARD -> "Align the card edges"
        CaptureHint.TOO_DARK -> "Move to better light"
        CaptureHint.TOO_BRIGHT -> "Avoid glare"
        CaptureHint.HOLD_STEADY -> "Hold still - image is blurry"
        CaptureHint.HOLD_STILL -> "Hold still..."
        CaptureHint.ALMOST_THERE -> "Almost there..."
        CaptureHint.READY -> "Ready to capture"
    }

    /**
     * READY and HOLD_STILL share one color, ALMOST_THERE has its own, and every other hint uses a
     * third.
     */
    fun getFrameColor(hint: CaptureHint): Int = when (hint) {
        CaptureHint.READY, CaptureHint.HOLD_STILL -> 0xFF22C55E.toInt()
        CaptureHint.ALMOST_THERE -> 0xFFFBBF24.toInt()
        else -> 0xFFEF4444.toInt()
    }

    companion object {
        /**
         * All area and fill values are fractions from 0 to 1.
         */
        private const val STABILITY_FRAMES = 4
        private const val STABILITY_PASS_FRACTION = 0.5f
        private const val MIN_AREA_RATIO = 0.24f
        private const val MAX_AREA_RATIO = 0.9f
        private const val MIN_GUIDE_FILL = 0.8f
        private const val GUIDE_FILL_HARD_FLOOR = 0.55f
    }
}
