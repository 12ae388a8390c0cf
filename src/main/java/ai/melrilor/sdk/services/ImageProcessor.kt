/*
 * Turns camera or gallery bitmaps into small JPEG data URIs for ID-card and selfie capture. The
 * capture path takes a guide rectangle in view space through calculateCropCoordinates, which
 * undoes a centered fill scaling, then cropBitmap, resizeBitmapHighQuality and bitmapToBase64.
 * cropSelfie first widens the oval with expandRectWithPadding. The object keeps no mutable state,
 * and all sizes and qualities come from Config. Several steps can hand back their input unchanged,
 * so an intermediate bitmap is recycled only when it differs from the result, and the process
 * functions recycle their crop only after it has been encoded.
 */
package ai.melrilor.sdk.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Image preprocessing utilities for crop, resize, rotate, and base64 encoding
 *
 * Cropping maps coordinates from view space to bitmap space.
 *
 * Key features:
 * - Coordinate mapping from view space to bitmap space
 * - High-quality resize using Canvas with Paint flags
 * - Compression quality 82% for ID cards, 80% for selfies
 */
object ImageProcessor {

    private const val TAG = "ImageProcessor"

    /**
     * Target dimensions and quality settings
     */
    object Config {
        /**
         * Fixed ID-card output box: 590 / 372 ≈ 1.586. resizeBitmapHighQuality scales each axis on
         * its own, so a frame with a different ratio comes out stretched to this box instead of
         * letterboxed.
         */
        const val ID_CARD_MAX_WIDTH = 590
        const val ID_CARD_TARGET_HEIGHT = 372
        const val ID_CARD_ASPECT_RATIO = 1.586f  // Standard ID card aspect ratio
        const val ID_CARD_COMPRESS_QUALITY = 82

        const val SELFIE_OUTPUT_WIDTH = 590
        const val SELFIE_COMPRESS_QUALITY = 80
        /**
         * Fraction of the oval's size added in total on each axis. expandRectWithPadding splits it
         * in half per side, so 0.4 adds 20% of the width on the left and 20% on the right.
         */
        const val SELFIE_PADDING_PERCENT = 0.4f // 40% padding

        /**
         * Every compress call uses this format, and bitmapToBase64 hard-codes an image/jpeg
         * prefix, so the two must change together.
         */
        val OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG
    }

    /**
     * Crop region in bitmap pixel coordinates
     */
    data class CropCoordinates(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    /**
     * Crop ID card bitmap using actual view coordinates
     *
     * This maps the frame from view space to bitmap space, then resizes
     * the crop to the ID card output size.
     *
     * @param bitmap Source bitmap
     * @param frameRect The frame rectangle in view coordinates
     * @param viewWidth The width of the view when photo was taken
     * @param viewHeight The height of the view when photo was taken
     */
    suspend fun cropIDCard(
        bitmap: Bitmap,
        frameRect: RectF,
        viewWidth: Float,
        viewHeight: Float
    ): Bitmap = withContext(Dispatchers.Default) {
        Log.d(TAG, "cropIDCard: bitmap=${bitmap.width}x${bitmap.height}, view=${viewWidth}x${viewHeight}")
        Log.d(TAG, "cropIDCard: frameRect=$frameRect")

        // Calculate crop coordinates with view-to-bitmap mapping
        val cropCoords = calculateCropCoordinates(
            bitmapWidth = bitmap.width,
            bitmapHeight = bitmap.height,
            viewWidth = viewWidth,
            viewHeight = viewHeight,
            frameX = frameRect.left,
            frameY = frameRect.top,
            frameWidth = frameRect.width(),
            frameHeight = frameRect.height()
        )

        Log.d(TAG, "cropIDCard: cropCoords=$cropCoords")

        // 1. Crop the bitmap
        val croppedBitmap = cropBitmap(bitmap, cropCoords)

        // 2. Resize to width=590, height=372
        val resizedBitmap = resizeBitmapHighQuality(
            croppedBitmap,
            Config.ID_CARD_MAX_WIDTH,
            Config.ID_CARD_TARGET_HEIGHT
        )

        /**
         * resizeBitmapHighQuality returns its argument when the crop is already 590x372. Recycling
         * in that case would destroy the bitmap being returned.
         */
        if (croppedBitmap != resizedBitmap) {
            croppedBitmap.recycle()
        }

        /**
         * Runs a full JPEG encode only to log an estimated size. The result is discarded.
         */
        val finalSize = getBitmapSizeKB(resizedBitmap, Config.ID_CARD_COMPRESS_QUALITY)
        Log.d(TAG, "cropIDCard: final size=${resizedBitmap.width}x${resizedBitmap.height}, ~${finalSize}KB")

        /**
         * The caller owns the returned bitmap, and the input bitmap is left untouched.
         * processIDCardImage recycles this result after encoding it.
         */
        resizedBitmap
    }

    /**
     * Crop selfie image using actual view coordinates with padding
     *
     * The oval guide is expanded by 40% padding, mapped to bitmap space,
     * cropped, and resized to the selfie output width keeping aspect ratio.
     *
     * @param bitmap Source bitmap
     * @param ovalRect The oval guide rectangle in view coordinates
     * @param viewWidth The width of the view when photo was taken
     * @param viewHeight The height of the view when photo was taken
     */
    suspend fun cropSelfie(
        bitmap: Bitmap,
        ovalRect: RectF,
        viewWidth: Float,
        viewHeight: Float
    ): Bitmap = withContext(Dispatchers.Default) {
        Log.d(TAG, "cropSelfie: bitmap=${bitmap.width}x${bitmap.height}, view=${viewWidth}x${viewHeight}")
        Log.d(TAG, "cropSelfie: ovalRect=$ovalRect")

        // Apply 40% padding to oval
        val paddedOval = expandRectWithPadding(
            ovalRect,
            Config.SELFIE_PADDING_PERCENT,
            viewWidth,
            viewHeight
        )
        // The padded rect is clamped to the view, so near an edge the padding becomes lopsided
        // rather than shifting the oval.
        Log.d(TAG, "cropSelfie: expandedRect=$paddedOval (with 40% padding)")

        val cropCoords = calculateCropCoordinates(
            bitmapWidth = bitmap.width,
            bitmapHeight = bitmap.height,
            viewWidth = viewWidth,
            viewHeight = viewHeight,
            frameX = paddedOval.left,
            frameY = paddedOval.top,
            frameWidth = paddedOval.width(),
            frameHeight = paddedOval.height()
        )

        Log.d(TAG, "cropSelfie: cropCoords=$cropCoords")

        // 1. Crop the bitmap
        val croppedBitmap = cropBitmap(bitmap, cropCoords)

        // 2. Resize maintaining aspect ratio to 590 width
        val aspectRatio = croppedBitmap.height.toFloat() / croppedBitmap.width.toFloat()
        // Keeps the crop's proportions at a fixed width. For example, an 800x1000 crop gives 1.25
        // × 590 = 737 (truncated), so the output is 590x737.
        val targetHeight = (Config.SELFIE_OUTPUT_WIDTH * aspectRatio).toInt()

        val resizedBitmap = resizeBitmapHighQuality(
            croppedBitmap,
            Config.SELFIE_OUTPUT_WIDTH,
            targetHeight
        )

        // Same identity check as in cropIDCard. Only a distinct intermediate is freed.
        if (croppedBitmap != resizedBitmap) {
            croppedBitmap.recycle()
        }

        val finalSize = getBitmapSizeKB(resizedBitmap, Config.SELFIE_COMPRESS_QUALITY)
        Log.d(TAG, "cropSelfie: final size=${resizedBitmap.width}x${resizedBitmap.height}, ~${finalSize}KB")

        resizedBitmap
    }

    /**
     * Calculate crop coordinates with view-to-bitmap mapping.
     *
     * The view is assumed to show the bitmap scaled uniformly to fill it and centered,
     * with the overflow on one axis split evenly on both sides.
     */
    fun calculateCropCoordinates(
        bitmapWidth: Int,
        bitmapHeight: Int,
        viewWidth: Float,
        viewHeight: Float,
        frameX: Float,
        frameY: Float,
        frameWidth: Float,
        frameHeight: Float
    ): CropCoordinates {
        // Assumes the view shows the bitmap scaled uniformly to fill it and centered. Example: a
        // 3000x4000 bitmap (0.75) in a 1080x1920 view (0.5625) takes the wider branch, with scale
        // = 4000/1920 ≈ 2.083. The rendered width is 2250, so startXOffset = 375. A frame at (100,
        // 500) sized 880x555 maps to x = 375 + 208 → 583, y = 1041, and a size of 1833x1156.
        val bitmapRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()
        val viewRatio = viewWidth / viewHeight

        var scale: Float
        var startXOffset = 0f
        var startYOffset = 0f

        // Equal ratios fall through to the else branch, where both offsets are 0 and the mapping
        // is a pure scale.
        if (bitmapRatio > viewRatio) {
            // Bitmap is wider - heights match, horizontal overflow split evenly
            scale = bitmapHeight / viewHeight
            val renderedBitmapWidth = viewWidth * scale
            startXOffset = (bitmapWidth - renderedBitmapWidth) / 2f
        } else {
            // Bitmap is taller - widths match, vertical overflow split evenly
            scale = bitmapWidth / viewWidth
            val renderedBitmapHeight = viewHeight * scale
            startYOffset = (bitmapHeight - renderedBitmapHeight) / 2f
        }

        // toInt truncates toward zero. max(0) catches a frame that starts left of or above the
        // visible bitmap, but the width is not reduced by the part cut off.
        val cropX = max(0, (startXOffset + (frameX * scale)).toInt())
        val cropY = max(0, (startYOffset + (frameY * scale)).toInt())

        var cropWidth = (frameWidth * scale).toInt()
        var cropHeight = (frameHeight * scale).toInt()

        // Clamp to bitmap bounds
        cropWidth = min(cropWidth, bitmapWidth - cropX)
        // If cropX or cropY lies beyond the bitmap, this can go to zero or below. cropBitmap then
        // forces at least 1 pixel instead of throwing.
        cropHeight = min(cropHeight, bitmapHeight - cropY)

        return CropCoordinates(cropX, cropY, cropWidth, cropHeight)
    }

    /**
     * Expand a rectangle by a percentage while keeping it within bounds
     *
     * @param rect The original rectangle
     * @param paddingPercent Padding as percentage (0.4 = 40%)
     * @param maxWidth Maximum bound for right
     * @param maxHeight Maximum bound for bottom
     */
    fun expandRectWithPadding(
        rect: RectF,
        paddingPercent: Float,
        maxWidth: Float,
        maxHeight: Float
    ): RectF {
        // Half of the padding goes on each side. For a 400x500 rect at 0.4, that is 80 px left and
        // right and 100 px above and below, giving up to 560x700 before clamping.
        val paddingX = (rect.width() * paddingPercent) / 2f
        val paddingY = (rect.height() * paddingPercent) / 2f

        // Clamps against 0 and the given bounds only. A rect already outside those bounds can come
        // back inverted, with left greater than right.
        return RectF(
            max(0f, rect.left - paddingX),
            max(0f, rect.top - paddingY),
            min(maxWidth, rect.right + paddingX),
            min(maxHeight, rect.bottom + paddingY)
        )
    }

    /**
     * Crop a bitmap at the specified coordinates
     */
    fun cropBitmap(bitmap: Bitmap, coords: CropCoordinates): Bitmap {
        // Ensure coordinates are within bounds
        val safeX = coords.x.coerceIn(0, bitmap.width - 1)
        // Coerces again against the real bitmap, since the coordinates may come from outside
        // calculateCropCoordinates. The origin stays inside the bitmap and the size is at least 1
        // px, so createBitmap never receives an out-of-range region.
        val safeY = coords.y.coerceIn(0, bitmap.height - 1)
        val safeWidth = coords.width.coerceIn(1, bitmap.width - safeX)
        val safeHeight = coords.height.coerceIn(1, bitmap.height - safeY)

        return Bitmap.createBitmap(bitmap, safeX, safeY, safeWidth, safeHeight)
    }

    /**
     * High quality resize using Canvas
     *
     * Uses bilinear filtering with anti-aliasing for best quality results.
     */
    fun resizeBitmapHighQuality(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // If already the right size, return as-is
        if (bitmap.width == targetWidth && bitmap.height == targetHeight) {
            // Returns the same instance, not a copy. Callers must compare references before
            // recycling the source.
            return bitmap
        }

        // The output is always ARGB_8888, whatever the source config is. A target width or height
        // of 0 makes createBitmap throw.
        val resizedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resizedBitmap)

        // High quality paint settings
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true  // Bilinear filtering
            isDither = true
        }

        // Calculate scale factors
        val scaleX = targetWidth.toFloat() / bitmap.width
        // Scale factors are independent per axis, so the aspect ratio is kept only if the target
        // ratio matches the source. For example, 1833x1156 → 590x372 gives 0.3219 by 0.3218.
        val scaleY = targetHeight.toFloat() / bitmap.height

        // Use matrix for precise scaling
        val matrix = Matrix().apply {
            setScale(scaleX, scaleY)
        }

        // With filtering on, the Paint samples bilinearly while downscaling instead of picking the
        // nearest pixel.
        canvas.drawBitmap(bitmap, matrix, paint)

        return resizedBitmap
    }

    /**
     * Resize bitmap to target dimensions (simple version)
     */
    fun resizeBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return resizeBitmapHighQuality(bitmap, width, height)
    }

    /**
     * Resize bitmap maintaining aspect ratio
     */
    fun resizeBitmapMaintainAspect(bitmap: Bitmap, targetWidth: Int): Bitmap {
        val aspectRatio = bitmap.height.toFloat() / bitmap.width.toFloat()
        // Width is fixed and height follows. For example, 1200x900 at width 590 gives 0.75 × 590 →
        // 442.
        val targetHeight = (targetWidth * aspectRatio).toInt()

        return resizeBitmapHighQuality(bitmap, targetWidth, targetHeight)
    }

    /**
     * Rotate bitmap by degrees
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        // No-op rotations return the input itself, so callers must not recycle the source when
        // degrees is 0.
        if (degrees == 0f) return bitmap

        val matrix = Matrix().apply {
            postRotate(degrees)
        }

        // With a rotation matrix, createBitmap sizes the result to the rotated bounds. A 90° turn
        // swaps width and height, and other angles enlarge the canvas. The last argument turns on
        // filtering.
        return Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height,
            matrix, true
        )
    }

    /**
     * Flip bitmap horizontally
     */
    fun flipBitmapHorizontally(bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            // A negative x scale mirrors left to right. createBitmap then moves the result back to
            // positive coordinates, so the output size is unchanged.
            preScale(-1f, 1f)
        }

        return Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height,
            matrix, true
        )
    }

    /**
     * Convert ID card bitmap to base64 with quality 82
     */
    suspend fun idCardToBase64(bitmap: Bitmap): String {
        return bitmapToBase64(bitmap, Config.ID_CARD_COMPRESS_QUALITY)
    }

    /**
     * Convert selfie bitmap to base64 with quality 80
     */
    suspend fun selfieToBase64(bitmap: Bitmap): String {
        return bitmapToBase64(bitmap, Config.SELFIE_COMPRESS_QUALITY)
    }

    /**
     * Convert bitmap to base64 string with specified quality
     */
    suspend fun bitmapToBase64(bitmap: Bitmap, quality: Int = Config.ID_CARD_COMPRESS_QUALITY): String = withContext(Dispatchers.Default) {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Config.OUTPUT_FORMAT, quality, outputStream)
        val byteArray = outputStream.toByteArray()
        val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)

        // Estimates the byte count as three quarters of the Base64 length, then floors to whole
        // KB. For example, 40,000 chars → 30,000 bytes → 29 KB.
        val sizeKB = (base64.length * 0.75).toInt() / 1024
        Log.d(TAG, "bitmapToBase64: quality=$quality%, size~${sizeKB}KB")

        // Return with data URI prefix
        "data:image/jpeg;base64,$base64"
    }

    /**
     * Compress bitmap to target size (in KB)
     */
    suspend fun compressBitmapToSize(bitmap: Bitmap, maxSizeKB: Int): ByteArray = withContext(Dispatchers.Default) {
        // Tries qualities 95, 90 and so on down to 15, with one full encode each, at most 17
        // encodes. The loop stops at the first fit or when quality reaches 10. The last output is
        // returned even if it is still over the limit.
        var quality = 95
        var outputStream: ByteArrayOutputStream

        do {
            outputStream = ByteArrayOutputStream()
            bitmap.compress(Config.OUTPUT_FORMAT, quality, outputStream)
            quality -= 5
        } while (outputStream.size() / 1024 > maxSizeKB && quality > 10)

        Log.d(TAG, "compressBitmapToSize: final quality=${quality + 5}%, size=${outputStream.size() / 1024}KB")

        outputStream.toByteArray()
    }

    /**
     * Get bitmap size in KB with specified compression quality
     */
    fun getBitmapSizeKB(bitmap: Bitmap, quality: Int = Config.ID_CARD_COMPRESS_QUALITY): Int {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Config.OUTPUT_FORMAT, quality, outputStream)
        return outputStream.size() / 1024
    }

    /**
     * Calculate optimal compression quality for target size
     */
    fun calculateOptimalQuality(bitmap: Bitmap, targetSizeKB: Int): Int {
        var quality = 95
        var currentSize: Int

        do {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Config.OUTPUT_FORMAT, quality, outputStream)
            // Uses the same descending search as compressBitmapToSize, but only sizes are measured
            // and the encoded bytes are thrown away.
            currentSize = outputStream.size() / 1024
            quality -= 5
        } while (currentSize > targetSizeKB && quality > 10)

        // quality is already one step below the last one tried; the result is never below 10.
        return (quality + 5).coerceAtLeast(10)
    }

    /**
     * Create a thumbnail from bitmap
     */
    fun createThumbnail(bitmap: Bitmap, maxDimension: Int): Bitmap {
        // The longer side becomes maxDimension and the other side is scaled to match. A 4000x3000
        // image at 512 gives ratio 0.128, so the thumbnail is 512x384. Smaller images are
        // enlarged, not returned as is.
        val ratio = maxDimension.toFloat() / Math.max(bitmap.width, bitmap.height).toFloat()
        val width = (bitmap.width * ratio).toInt()
        val height = (bitmap.height * ratio).toInt()

        return resizeBitmapHighQuality(bitmap, width, height)
    }

    /**
     * Check if bitmap width or height exceeds the maximum size
     */
    fun isBitmapTooLarge(bitmap: Bitmap, maxWidthOrHeight: Int): Boolean {
        return bitmap.width > maxWidthOrHeight || bitmap.height > maxWidthOrHeight
    }

    /**
     * Scale down bitmap if larger than max size (keeps aspect ratio)
     */
    fun scaleDownIfNeeded(bitmap: Bitmap, maxWidthOrHeight: Int): Bitmap {
        // Unlike createThumbnail, this only ever shrinks. A 1000x800 image with a limit of 2048 is
        // returned as the same instance, while a 4096x3072 image becomes 2048x1536.
        return if (isBitmapTooLarge(bitmap, maxWidthOrHeight)) {
            val ratio = maxWidthOrHeight.toFloat() / Math.max(bitmap.width, bitmap.height).toFloat()
            val width = (bitmap.width * ratio).toInt()
            val height = (bitmap.height * ratio).toInt()
            resizeBitmapHighQuality(bitmap, width, height)
        } else {
            bitmap
        }
    }

    /**
     * Process ID card bitmap: crop, resize, compress, encode
     * Returns a base64 data URI string
     */
    suspend fun processIDCardImage(
        bitmap: Bitmap,
        frameRect: RectF,
        viewWidth: Float,
        viewHeight: Float
    ): String = withContext(Dispatchers.Default) {
        // Step 1: Crop using view coordinates
        val croppedBitmap = cropIDCard(bitmap, frameRect, viewWidth, viewHeight)

        // Step 2: Convert to base64 with ID card compression quality (82%)
        val base64String = idCardToBase64(croppedBitmap)

        // Unlike bitmapToBase64's estimate, this size excludes the data URI prefix and is a
        // fractional KB.
        Log.d(TAG, "processIDCardImage: complete, size~${getBase64SizeKB(base64String)}KB")

        // Clean up
        croppedBitmap.recycle()

        base64String
    }

    /**
     * Process selfie bitmap: crop, resize, compress, encode
     * Returns a base64 data URI string
     *
     * @param bitmap Original camera bitmap
     * @param ovalRect Oval guide rectangle in view coordinates
     * @param viewWidth View width when photo was taken
     * @param viewHeight View height when photo was taken
     */
    suspend fun processSelfieImage(
        bitmap: Bitmap,
        ovalRect: RectF,
        viewWidth: Float,
        viewHeight: Float
    ): String = withContext(Dispatchers.Default) {
        // Step 1: Crop using view coordinates
        val croppedBitmap = cropSelfie(bitmap, ovalRect, viewWidth, viewHeight)

        // Step 2: Convert to base64 with selfie compression quality (80%)
        val base64String = selfieToBase64(croppedBitmap)

        Log.d(TAG, "processSelfieImage: complete, size~${getBase64SizeKB(base64String)}KB")

        // Clean up
        croppedBitmap.recycle()

        base64String
    }

    /**
     * Load a downsampled bitmap from a content URI
     */
    fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap {
        Log.d(TAG, "loadBitmapFromUri: $uri")
        val contentResolver = context.contentResolver

        // openInputStream can return null for some providers. That case and decode failures are
        // reported as IllegalArgumentException rather than a null bitmap.
        val stream = contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Could not open URI: $uri")

        return stream.use { inputStream ->
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeStream(inputStream, null, options)

            // Close and reopen stream
            inputStream.close()

            // Calculate sample size to avoid OOM
            val maxSize = 2048
            options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize)
            options.inJustDecodeBounds = false

            // Decode with sample size
            val newStream = contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Could not reopen URI: $uri")
            val bitmap = newStream.use { s ->
                BitmapFactory.decodeStream(s, null, options)
            } ?: throw IllegalArgumentException("Failed to decode bitmap from URI: $uri")

            Log.d(TAG, "loadBitmapFromUri: loaded ${bitmap.width}x${bitmap.height}")
            bitmap
        }
    }

    /**
     * Calculate sample size for downsampling
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Picks the largest power of two that keeps both decoded sides at or above the
            // requested size. For 8000x6000 at 2048, the halves are 4000x3000; a sample size of 2
            // passes, but 4 fails, so the image decodes at 4000x3000. A 4000x3000 image keeps
            // sample size 1.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Decode base64 to bitmap
     */
    fun base64ToBitmap(base64String: String): Bitmap {
        Log.d(TAG, "base64ToBitmap: Decoding base64 string (length: ${base64String.length})")

        // Remove data URI prefix if present
        val cleanBase64 = if (base64String.contains(",")) {
            // Everything up to the first comma is treated as a data URI header and dropped. Plain
            // Base64 contains no comma, so it passes through unchanged.
            base64String.substring(base64String.indexOf(",") + 1)
        } else {
            base64String
        }

        // Base64.decode throws IllegalArgumentException on malformed input. DEFAULT also accepts
        // line breaks, so wrapped text decodes too.
        val decodedBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        Log.d(TAG, "base64ToBitmap: Decoded to ${bitmap.width}x${bitmap.height}")
        return bitmap
    }

    /**
     * Get base64 string size in KB
     */
    fun getBase64SizeKB(base64String: String): Float {
        if (base64String.isEmpty()) return 0f
        val cleanBase64 = if (base64String.contains(",")) {
            base64String.substringAfter(",")
        } else {
            base64String
        }
        // Returns fractional KB, so a 40,000-char payload gives 29.30. An empty string
        // short-circuits to 0.
        return cleanBase64.length * 0.75f / 1024f
    }
}
