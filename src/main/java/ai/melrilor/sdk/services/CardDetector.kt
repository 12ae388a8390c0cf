/*
 * Finds the largest region of dense edges in a camera frame and reports it as a card candidate
 * with quality metrics. detect scales the frame to 240x180 and converts it to grayscale. It then
 * scores 15-pixel cells by the share of edge pixels and marks cells that are dense both relative
 * to the densiest cell and in absolute terms. A breadth-first flood fill keeps the biggest
 * 4-connected group of marked cells, from which the normalized box, aspect, fill, corner and
 * confidence values are derived. No state is kept between calls, and isGoodCapture reuses the
 * companion thresholds.
 */
package ai.melrilor.sdk.services

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

import kotlin.math.abs

private const val TAG = "MelrilorSDK:CardDetector"

/**
 * Detects a card in a camera frame using edge density and blob analysis.
 */
class CardDetector {
    companion object {
        // Edge detection parameters
        private const val EDGE_THRESHOLD = 18
        /**
         * With the 240x180 analysis size this gives an exact 16x12 grid of 192 cells, so no pixels
         * fall outside a cell.
         */
        private const val CELL_SIZE = 15
        private const val MIN_EDGE_DENSITY = 0.25f
        /**
         * Relative cut against the densest cell: if the best cell has density 0.6, a cell needs at
         * least 0.27, and also at least MIN_EDGE_DENSITY.
         */
        private const val BUSY_THRESHOLD = 0.45f
        /**
         * Ten cells out of 192; smaller winning groups are reported as no card.
         */
        private const val MIN_BLOB_CELLS = 10

        // Card quality thresholds
        private const val MIN_FILL_RATIO = 0.55f
        internal const val ASPECT_MIN = 1.15f
        internal const val ASPECT_MAX = 2.2f
        private const val IDEAL_ASPECT = 1.586f  // Standard ID card aspect ratio
        /**
         * Fraction of the whole frame covered by the normalized bounding box, so 0.24 to 0.9 of
         * the frame.
         */
        private const val MIN_AREA_RATIO = 0.24f
        private const val MAX_AREA_RATIO = 0.9f

        // Analysis resolution (lower = faster)
        private const val ANALYSIS_WIDTH = 240
        private const val ANALYSIS_HEIGHT = 180
    }

    /**
     * Detection result with quality metrics.
     */
    data class CardDetection(
        val found: Boolean,
        val boundingBox: RectF?,  // Normalized 0-1
        val confidence: Float,
        val areaRatio: Float,
        val aspectRatio: Float,
        val fillRatio: Float,
        val cornersVisible: CornersVisible,
        val sharpness: Float,  // Edge sharpness metric
        val brightness: Float  // Average brightness
    ) {
        /**
         * Confidence plays no part here; every hard threshold must pass, including all four box
         * edges lying inside the 5% frame margin.
         */
        val isGoodCapture: Boolean
            get() = found &&
                    cornersVisible.allVisible &&
                    areaRatio in MIN_AREA_RATIO..MAX_AREA_RATIO &&
                    aspectRatio in ASPECT_MIN..ASPECT_MAX &&
                    fillRatio >= MIN_FILL_RATIO
    }

    data class CornersVisible(
        val topLeft: Boolean,
        val topRight: Boolean,
        val bottomLeft: Boolean,
        val bottomRight: Boolean
    ) {
        val allVisible: Boolean
            get() = topLeft && topRight && bottomLeft && bottomRight

        val visibleCount: Int
            get() = listOf(topLeft, topRight, bottomLeft, bottomRight).count { it }
    }

    /**
     * Detect a card in the given bitmap.
     * Uses edge-based detection with blob analysis.
     */
    fun detect(bitmap: Bitmap): CardDetection {
        val startTime = System.currentTimeMillis()

        // Resize for faster analysis
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, ANALYSIS_WIDTH, ANALYSIS_HEIGHT, true)
        // Always equal to ANALYSIS_WIDTH and ANALYSIS_HEIGHT after scaling, whatever the input
        // size.
        val width = scaledBitmap.width
        val height = scaledBitmap.height

        // Convert to grayscale
        val pixels = IntArray(width * height)
        // Pixels arrive as packed ARGB ints; the alpha byte is ignored below.
        scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val grayscale = IntArray(pixels.size)
        var totalBrightness = 0L
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val b = pixels[i] and 0xFF
            // Weighted luma truncated to 0..255, so pure white gives 255 and pure black 0.
            val gray = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
            grayscale[i] = gray
            totalBrightness += gray
        }
        // Mean luma of the scaled frame in the 0..255 range, reported whether or not a card is
        // found.
        val avgBrightness = totalBrightness.toFloat() / pixels.size

        // Compute edge energy per cell
        val cellsX = width / CELL_SIZE
        val cellsY = height / CELL_SIZE
        val edgeEnergy = Array(cellsY) { FloatArray(cellsX) }
        var maxEnergy = 0f
        var totalSharpness = 0f
        var sharpnessCount = 0

        for (cy in 0 until cellsY) {
            for (cx in 0 until cellsX) {
                var cellEdgeSum = 0f
                var cellPixels = 0

                for (py in 0 until CELL_SIZE) {
                    for (px in 0 until CELL_SIZE) {
                        val x = cx * CELL_SIZE + px
                        val y = cy * CELL_SIZE + py

                        // Guards partial cells at the right and bottom edges; with the current
                        // sizes it is always true.
                        if (x < width && y < height) {
                            val idx = y * width + x
                            var gx = 0
                            var gy = 0

                            // Backward differences to the left and upper neighbour; the first
                            // column and first row get no term on that axis. Example: left 100,
                            // pixel 130, above 125 gives 30 + 5 = 35, an edge since it exceeds 18.
                            if (x > 0) gx += abs(grayscale[idx] - grayscale[idx - 1])
                            if (y > 0) gy += abs(grayscale[idx] - grayscale[idx - width])

                            val gradient = gx + gy
                            totalSharpness += gradient
                            sharpnessCount++

                            if (gradient > EDGE_THRESHOLD) {
                                cellEdgeSum += 1f
                            }
                            cellPixels++
                        }
                    }
                }

                // Share of the cell's pixels that are edges, from 0 to 1; with 15x15 cells the
                // divisor is 225.
                val density = if (cellPixels > 0) cellEdgeSum / cellPixels else 0f
                edgeEnergy[cy][cx] = density
                maxEnergy = maxOf(maxEnergy, density)
            }
        }

        val avgSharpness = if (sharpnessCount > 0) totalSharpness / sharpnessCount else 0f

        // Find busy cells (high edge density)
        val busy = Array(cellsY) { BooleanArray(cellsX) }
        // If no cell has edges, maxEnergy is 0, so this relative cut passes everything and only
        // MIN_EDGE_DENSITY keeps such cells unmarked.
        val threshold = maxEnergy * BUSY_THRESHOLD

        for (cy in 0 until cellsY) {
            for (cx in 0 until cellsX) {
                busy[cy][cx] = edgeEnergy[cy][cx] >= threshold && edgeEnergy[cy][cx] >= MIN_EDGE_DENSITY
            }
        }

        // Find largest connected blob (flood fill)
        val visited = Array(cellsY) { BooleanArray(cellsX) }
        // Pairs hold cell coordinates as (x, y), not pixels.
        var bestBlob: MutableList<Pair<Int, Int>>? = null

        for (startY in 0 until cellsY) {
            for (startX in 0 until cellsX) {
                // Cells are marked visited when queued, so each busy cell joins exactly one group
                // and the whole search is linear in the cell count.
                if (!busy[startY][startX] || visited[startY][startX]) continue

                val blob = mutableListOf<Pair<Int, Int>>()
                val queue = ArrayDeque<Pair<Int, Int>>()
                queue.add(Pair(startX, startY))
                // Marking on enqueue rather than on dequeue stops a cell from being queued twice
                // by two neighbours.
                visited[startY][startX] = true

                while (queue.isNotEmpty()) {
                    val (cx, cy) = queue.removeFirst()
                    blob.add(Pair(cx, cy))

                    // 4-connectivity
                    for ((nx, ny) in listOf(
                        Pair(cx - 1, cy),
                        Pair(cx + 1, cy),
                        Pair(cx, cy - 1),
                        Pair(cx, cy + 1)
                    )) {
                        if (nx in 0 until cellsX && ny in 0 until cellsY &&
                            !visited[ny][nx] && busy[ny][nx]
                        ) {
                            visited[ny][nx] = true
                            queue.add(Pair(nx, ny))
                        }
                    }
                }

                // A strict comparison keeps the earliest group in row-major scan order when two
                // groups have the same size.
                if (bestBlob == null || blob.size > bestBlob.size) {
                    bestBlob = blob
                }
            }
        }

        // createScaledBitmap may return the input itself; only recycle our own copy
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }

        val blob = bestBlob
        // Sharpness and brightness are still returned so callers can judge focus and exposure
        // without a detection.
        if (blob == null || blob.size < MIN_BLOB_CELLS) {
            Log.d(TAG, "No card detected (blob size: ${blob?.size ?: 0})")
            return CardDetection(
                found = false,
                boundingBox = null,
                confidence = 0f,
                areaRatio = 0f,
                aspectRatio = 0f,
                fillRatio = 0f,
                cornersVisible = CornersVisible(false, false, false, false),
                sharpness = avgSharpness,
                brightness = avgBrightness
            )
        }

        // Compute bounding box
        var minCx = Int.MAX_VALUE
        var maxCx = Int.MIN_VALUE
        var minCy = Int.MAX_VALUE
        var maxCy = Int.MIN_VALUE

        // Example: cells x 2..13 and y 2..9 give the box 0.125, 0.167, 0.875, 0.833.
        for ((cx, cy) in blob) {
            minCx = minOf(minCx, cx)
            maxCx = maxOf(maxCx, cx)
            minCy = minOf(minCy, cy)
            maxCy = maxOf(maxCy, cy)
        }

        // Normalized bounding box (0-1)
        val boundingBox = RectF(
            (minCx * CELL_SIZE).toFloat() / width,
            (minCy * CELL_SIZE).toFloat() / height,
            ((maxCx + 1) * CELL_SIZE).toFloat() / width,
            ((maxCy + 1) * CELL_SIZE).toFloat() / height
        )

        // Compute metrics
        val boxWidth = boundingBox.width()
        val boxHeight = boundingBox.height()
        val areaRatio = boxWidth * boxHeight
        // The ratio is taken in the input frame's pixels, so a card keeps its own shape whatever
        // the frame's: the 180x120 pixel box above gives 1.5 in a 4:3 frame.
        val aspectRatio = if (boxHeight > 0) (boxWidth * bitmap.width) / (boxHeight * bitmap.height) else 0f

        val boxCells = (maxCx - minCx + 1) * (maxCy - minCy + 1)
        // Example: 60 blob cells inside a 12x8 box of 96 cells gives 0.625; a solid rectangle
        // gives 1.
        val fillRatio = if (boxCells > 0) blob.size.toFloat() / boxCells else 0f

        // Check corners visibility
        val margin = 0.05f
        // With 15-pixel cells a corner counts only when neither of its two sides touches the outer
        // ring of cells; left > 0.05 needs minCx >= 1, and bottom < 0.95 needs maxCy <= 10.
        val corners = CornersVisible(
            topLeft = boundingBox.left > margin && boundingBox.top > margin,
            topRight = boundingBox.right < (1f - margin) && boundingBox.top > margin,
            bottomLeft = boundingBox.left > margin && boundingBox.bottom < (1f - margin),
            bottomRight = boundingBox.right < (1f - margin) && boundingBox.bottom < (1f - margin)
        )

        // Compute confidence score
        val aspectScore = 1f - minOf(1f, abs(aspectRatio - IDEAL_ASPECT) / 0.5f)
        val fillScore = minOf(1f, fillRatio / MIN_FILL_RATIO)
        val areaScore = if (areaRatio in MIN_AREA_RATIO..MAX_AREA_RATIO) 1f else 0.5f
        val cornersScore = corners.visibleCount.toFloat() / 4f

        val confidence = (aspectScore + fillScore + areaScore + cornersScore) / 4f

        // Elapsed time is used only for the log line and is not returned.
        val elapsed = System.currentTimeMillis() - startTime
        Log.d(
            TAG,
            "Card detected in ${elapsed}ms: " +
                    "area=${"%.2f".format(areaRatio)}, " +
                    "aspect=${"%.2f".format(aspectRatio)}, " +
                    "fill=${"%.2f".format(fillRatio)}, " +
                    "corners=${corners.visibleCount}/4, " +
                    "confidence=${"%.2f".format(confidence)}"
        )

        return CardDetection(
            found = true,
            boundingBox = boundingBox,
            confidence = confidence,
            areaRatio = areaRatio,
            aspectRatio = aspectRatio,
            fillRatio = fillRatio,
            cornersVisible = corners,
            sharpness = avgSharpness,
            brightness = avgBrightness
        )
    }
}
