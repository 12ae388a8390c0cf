/*
 * Scores a camera frame for sharpness, brightness and contrast, and turns those numbers into
 * pass/fail flags, a single 0–1 score and one corrective hint. analyze rescales the frame so its
 * longer side is 200 pixels and converts it once to a grayscale float array. All three metrics
 * come from that array: brightness is the mean, contrast is the standard deviation, and sharpness
 * is the spread of a 4-neighbour Laplacian over interior pixels. The companion thresholds drive
 * both the flags and the score, and isBlurry reruns the full analysis. No state is kept between
 * calls.
 */
package ai.melrilor.sdk.services

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

private const val TAG = "MelrilorSDK:ImageQuality"

/**
 * Analyzes image quality.
 * Provides feedback on sharpness (blur detection), brightness, and contrast.
 * Uses Laplacian variance for blur detection.
 */
class ImageQualityAnalyzer {

    companion object {
        // Quality thresholds
        const val MIN_SHARPNESS = 12f      // Below this = too blurry
        const val GOOD_SHARPNESS = 25f     // Above this = good quality
        const val EXCELLENT_SHARPNESS = 50f // Above this = excellent
        const val MIN_BRIGHTNESS = 60f     // Below this = too dark
        const val MAX_BRIGHTNESS = 200f    // Above this = too bright
        const val IDEAL_BRIGHTNESS_MIN = 80f
        const val IDEAL_BRIGHTNESS_MAX = 180f
        const val MIN_CONTRAST = 30f       // Below this = low contrast
        
        // Analysis size for speed
        private const val ANALYSIS_SIZE = 200
    }

    /**
     * Quality assessment result with detailed metrics.
     */
    data class QualityResult(
        val sharpness: Float,
        val brightness: Float,
        val contrast: Float,
        val isSharp: Boolean,
        val isBrightnessOk: Boolean,
        val isContrastOk: Boolean,
        val qualityScore: Float, // 0-1, higher is better
        val hint: QualityHint
    ) {
        /**
         * True exactly when analyze picks hint GOOD, since both test the same three thresholds.
         */
        val isGoodQuality: Boolean
            get() = isSharp && isBrightnessOk && isContrastOk
    }

    /**
     * Actionable hints for improving image quality.
     */
    enum class QualityHint {
        GOOD,
        TOO_BLURRY,
        TOO_DARK,
        TOO_BRIGHT,
        LOW_CONTRAST,
        HOLD_STEADY
    }

    /**
     * Analyze a bitmap for quality metrics.
     *
     * @param bitmap The captured frame to analyze
     * @return QualityResult with metrics and hint
     */
    fun analyze(bitmap: Bitmap): QualityResult {
        val startTime = System.currentTimeMillis()
        
        // Downscale for faster analysis (longer side becomes ANALYSIS_SIZE)
        val scale = ANALYSIS_SIZE.toFloat() / max(bitmap.width, bitmap.height)
        // Example: a 1920×1080 frame gives scale 200/1920 ≈ 0.104, so the result is 200×112;
        // coerceAtLeast(1) keeps a very thin frame from getting a zero dimension.
        val scaled = Bitmap.createScaledBitmap(
            bitmap, 
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        )
        
        val width = scaled.width
        val height = scaled.height
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Convert to grayscale and calculate brightness/contrast
        val grayscale = FloatArray(width * height)
        var brightnessSum = 0.0
        
        // Pixels are ARGB ints, so the shifts extract the red, green and blue bytes; alpha is
        // ignored.
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val b = pixels[i] and 0xFF
            // Standard luminance formula
            val gray = 0.299f * r + 0.587f * g + 0.114f * b
            grayscale[i] = gray
            brightnessSum += gray
        }
        
        // Mean luminance on a 0–255 scale, used both as the brightness metric and as the centre
        // for the contrast calculation.
        val brightness = (brightnessSum / pixels.size).toFloat()
        
        // Calculate contrast (standard deviation)
        var varianceSum = 0.0
        for (gray in grayscale) {
            varianceSum += (gray - brightness).toDouble().pow(2.0)
        }
        // Population standard deviation of gray levels; a uniformly grey frame gives 0 and fails
        // MIN_CONTRAST.
        val contrast = sqrt(varianceSum / pixels.size).toFloat()
        
        // Calculate sharpness using Laplacian variance.
        // Laplacian kernel:
        //  0   1   0
        //  1  -4   1
        //  0   1   0
        var sum = 0.0
        var sumSq = 0.0
        var count = 0
        
        // The one-pixel border is skipped so that all four neighbours of every visited pixel exist
        // in the array.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val idx = y * width + x
                
                val center = grayscale[idx]
                val top = grayscale[idx - width]
                val bottom = grayscale[idx + width]
                val left = grayscale[idx - 1]
                val right = grayscale[idx + 1]
                
                // Apply Laplacian kernel
                val laplacian = top + bottom + left + right - 4 * center
                
                sum += laplacian
                sumSq += laplacian * laplacian
                count++
            }
        }
        
        val mean = sum / count
        // Computed as E[x²] minus mean²; abs stops a slightly negative rounding result from
        // reaching sqrt.
        val variance = (sumSq / count) - (mean * mean)
        
        // Standard deviation of the Laplacian response
        val sharpness = sqrt(abs(variance)).toFloat()
        
        // Clean up scaled bitmap if it's a copy
        if (scaled != bitmap) {
            // Only a bitmap created by the rescale is recycled, so the caller's bitmap stays
            // usable.
            scaled.recycle()
        }
        
        // Determine quality booleans
        val isSharp = sharpness >= MIN_SHARPNESS
        // The brightness range is inclusive at both ends, 60 to 200.
        val isBrightnessOk = brightness in MIN_BRIGHTNESS..MAX_BRIGHTNESS
        val isContrastOk = contrast >= MIN_CONTRAST
        
        // Determine primary hint (priority order)
        val hint = when {
            brightness < MIN_BRIGHTNESS -> QualityHint.TOO_DARK
            brightness > MAX_BRIGHTNESS -> QualityHint.TOO_BRIGHT
            !isContrastOk -> QualityHint.LOW_CONTRAST
            !isSharp -> QualityHint.TOO_BLURRY
            else -> QualityHint.GOOD
        }
        
        // Calculate overall quality score (0-1)
        val sharpnessScore = (sharpness / GOOD_SHARPNESS).coerceIn(0f, 1f)
        val brightnessScore = when {
            brightness < MIN_BRIGHTNESS -> brightness / MIN_BRIGHTNESS
            // Above 200 the score falls linearly to 0 at 255 (227.5 gives 0.5); below 60 it rises
            // linearly from 0 (30 gives 0.5).
            brightness > MAX_BRIGHTNESS -> (255 - brightness) / (255 - MAX_BRIGHTNESS)
            brightness in IDEAL_BRIGHTNESS_MIN..IDEAL_BRIGHTNESS_MAX -> 1f
            else -> 0.8f
        }
        val contrastScore = (contrast / MIN_CONTRAST).coerceIn(0f, 1f)
        // Each part lies in 0..1 and the weights sum to 1, so the overall score stays in 0..1.
        val qualityScore = (sharpnessScore * 0.5f + brightnessScore * 0.3f + contrastScore * 0.2f)
        
        val elapsed = System.currentTimeMillis() - startTime
        Log.d(TAG, "Quality analyzed in ${elapsed}ms: sharpness=${"%.1f".format(sharpness)}, " +
                "brightness=${"%.1f".format(brightness)}, contrast=${"%.1f".format(contrast)}, " +
                "hint=$hint")
        
        return QualityResult(
            sharpness = sharpness,
            brightness = brightness,
            contrast = contrast,
            isSharp = isSharp,
            isBrightnessOk = isBrightnessOk,
            isContrastOk = isContrastOk,
            qualityScore = qualityScore,
            hint = hint
        )
    }

    /**
     * Quick blur check - returns true if image is too blurry.
     */
    fun isBlurry(bitmap: Bitmap): Boolean {
        // Equivalent to !result.isSharp, but it still pays for the full rescale, all three metrics
        // and the log line.
        val result = analyze(bitmap)
        return result.sharpness < MIN_SHARPNESS
    }
}
