package com.lanlazo.renbedex.document.internal

import android.graphics.Point
import android.util.Size
import com.lanlazo.renbedex.core.AccountRelatedDataCallbackWrapper
import com.lanlazo.renbedex.core.ColorSpace
import com.lanlazo.renbedex.core.LicenseException
import com.lanlazo.renbedex.core.RenbeDexFeature
import com.lanlazo.renbedex.core.RenbeDexSettings.Analysis.Document.Advanced.DocType
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Finds a document in a frame and measures it for the image checks.
 *
 * The vendor's native document analyzer is not part of this program. This is a plain replacement:
 * the frame is turned grey and scaled down to the capture segment, split into bright and dark at
 * the threshold that separates its two brightness groups best (Otsu), and the document is taken
 * to be the largest bright region, with the four extreme points of that region as its corners. The
 * measurements are made on that region and its surroundings. No text is read, so the MRZ or MICR
 * confidence is not measured and no OCR result is given.
 */
class DocumentAnalyzerNativeWrapper {

    /**
     * @return whether the licence key grants document analysis
     * @throws LicenseException for a key that cannot be read or is past its grace period
     */
    @Throws(LicenseException::class)
    fun verifyLicense(license: String, docType: DocType): Boolean {
        AccountRelatedDataCallbackWrapper.isLicenseExpired(license)
        return try {
            AccountRelatedDataCallbackWrapper.validateFeature(license, RenbeDexFeature.DOCUMENT_ANALYSIS.value)
            true
        } catch (e: LicenseException) {
            false
        }
    }

    fun analyzeFrame(
        imageBytes: ByteArray,
        imageSize: Size,
        colorSpace: ColorSpace,
        documentType: DocType,
        anyCaptureGuideEnabled: Boolean,
        needToRotate: Boolean,
        captureSegment: Int,
    ): CoreFlowIqaResults =
        analyze(GrayImage.of(imageBytes, imageSize, colorSpace, null, captureSegment, needToRotate), documentType, anyCaptureGuideEnabled)

    /**
     * As [analyzeFrame], searching only the pixels whose [mask] entry (one per pixel of the frame,
     * row by row) is not 0.
     */
    fun analyzeFrameWithMask(
        imageBytes: ByteArray,
        mask: IntArray,
        imageSize: Size,
        colorSpace: ColorSpace,
        documentType: DocType,
        anyCaptureGuideEnabled: Boolean,
        needToRotate: Boolean,
        captureSegment: Int,
    ): CoreFlowIqaResults =
        analyze(GrayImage.of(imageBytes, imageSize, colorSpace, mask, captureSegment, needToRotate), documentType, anyCaptureGuideEnabled)

    private fun analyze(image: GrayImage, documentType: DocType, guided: Boolean): CoreFlowIqaResults {
        val threshold = otsuThreshold(image)
        val region = largestBrightRegion(image, threshold, guided)
            ?: return notFound(image)

        val corners = region.corners()
        val top = edge(corners[0], corners[1])
        val right = edge(corners[1], corners[2])
        val bottom = edge(corners[3], corners[2])
        val left = edge(corners[0], corners[3])
        val width = (length(top) + length(bottom)) / 2
        val height = (length(left) + length(right)) / 2

        // How well the region fills its quadrilateral, less when its sides are far from the shape
        // of the document type; a cut-off document loses half.
        val area = quadArea(corners)
        var confidence = if (area <= 0.0) 0.0 else min(1.0, region.size / area)
        val expectedAspect = expectedAspect(documentType)
        if (expectedAspect != null && min(width, height) > 0) {
            val aspect = max(width, height) / min(width, height)
            confidence *= max(0.5, 1 - abs(aspect - expectedAspect) / expectedAspect)
        }
        if (region.touchesBorder) confidence *= 0.5

        val rotation = foldAngle(angleOf(top))
        val skew = max(angleBetween(top, bottom), angleBetween(left, right))
        val fill = width * 1000 / image.width

        val padding = corners.minOf { min(min(it.x, it.y), min(image.width - 1 - it.x, image.height - 1 - it.y)) }

        val stats = regionStats(image, region)
        val glareBox = stats.glareBox

        return CoreFlowIqaResults(
            brightness = stats.documentMean * 1000 / 255,
            sharpness = edgeSharpness(image, corners),
            fourCornerConfidence = (confidence * 1000).roundToInt(),
            skewAngle = skew,
            rotationAngle = rotation,
            horizontalFill = min(1000, fill.roundToInt()),
            padding = image.toFrame(padding),
            noGlareConfidence = max(0, 1000 - stats.glarePerMille * GLARE_WEIGHT),
            solidBackgroundConfidence = max(0, 1000 - stats.backgroundEdgePerMille * BACKGROUND_WEIGHT),
            contrastConfidence = max(0, (stats.documentMean - stats.backgroundMean) * 1000 / 255),
            mrzConfidence = Int.MIN_VALUE,
            fourCorners = Array(4) { image.toFrame(corners[it]) },
            documentBoundingBox = arrayOf(
                image.toFrame(Point(region.minX, region.minY)),
                image.toFrame(Point(region.maxX, region.maxY)),
            ),
            glareBoundingBox = if (glareBox == null) {
                arrayOf(Point(0, 0), Point(0, 0))
            } else {
                arrayOf(image.toFrame(Point(glareBox[0], glareBox[1])), image.toFrame(Point(glareBox[2], glareBox[3])))
            },
            documentOcr = BaseDocument.NotRead,
        )
    }

    /** Longer side over shorter side of the document type, where the type has one shape. */
    private fun expectedAspect(documentType: DocType): Double? = when (documentType) {
        DocType.CHECK_FRONT, DocType.CHECK_BACK -> 2.2
        DocType.ID_FRONT, DocType.ID_BACK -> 1.586
        DocType.PASSPORT -> 1.42
        DocType.ANY -> null
    }

    private fun notFound(image: GrayImage): CoreFlowIqaResults {
        var sum = 0L
        for (v in image.pixels) sum += v
        val mean = if (image.pixels.isEmpty()) 0 else (sum / image.pixels.size).toInt()
        return CoreFlowIqaResults(
            brightness = mean * 1000 / 255,
            sharpness = Int.MIN_VALUE,
            fourCornerConfidence = 0,
            skewAngle = 0,
            rotationAngle = 0,
            horizontalFill = 0,
            padding = 0,
            noGlareConfidence = Int.MIN_VALUE,
            solidBackgroundConfidence = 0,
            contrastConfidence = 0,
            mrzConfidence = Int.MIN_VALUE,
            fourCorners = Array(4) { Point(0, 0) },
            documentBoundingBox = arrayOf(Point(0, 0), Point(0, 0)),
            glareBoundingBox = arrayOf(Point(0, 0), Point(0, 0)),
            documentOcr = BaseDocument.NotRead,
        )
    }

    /** The threshold that splits the grey levels into two groups with the largest gap between them. */
    private fun otsuThreshold(image: GrayImage): Int {
        val histogram = IntArray(256)
        var count = 0
        for (i in image.pixels.indices) {
            if (image.searched[i]) {
                histogram[image.pixels[i]]++
                count++
            }
        }
        if (count == 0) return 256
        var total = 0.0
        for (v in 0 until 256) total += v.toDouble() * histogram[v]
        var below = 0
        var belowSum = 0.0
        var best = 0.0
        var threshold = 128
        for (v in 0 until 256) {
            below += histogram[v]
            if (below == 0) continue
            val above = count - below
            if (above == 0) break
            belowSum += v.toDouble() * histogram[v]
            val meanBelow = belowSum / below
            val meanAbove = (total - belowSum) / above
            val between = below.toDouble() * above * (meanBelow - meanAbove) * (meanBelow - meanAbove)
            if (between > best) {
                best = between
                threshold = v + 1
            }
        }
        return threshold
    }

    /**
     * The largest 4-connected region of pixels at or above [threshold]. With a guide on the screen
     * only a region centred in the middle half of the frame counts. Regions under 2 % of the frame
     * are not taken for a document.
     */
    private fun largestBrightRegion(image: GrayImage, threshold: Int, guided: Boolean): Region? {
        val w = image.width
        val h = image.height
        val labels = IntArray(w * h)
        val stack = IntArray(w * h)
        var best: Region? = null
        var label = 0
        for (start in 0 until w * h) {
            if (labels[start] != 0 || !image.searched[start] || image.pixels[start] < threshold) continue
            label++
            val region = Region(label)
            var top = 0
            stack[top++] = start
            labels[start] = label
            while (top > 0) {
                val p = stack[--top]
                val x = p % w
                val y = p / w
                region.add(x, y, w, h)
                if (x > 0) top = visit(p - 1, label, threshold, image, labels, stack, top)
                if (x < w - 1) top = visit(p + 1, label, threshold, image, labels, stack, top)
                if (y > 0) top = visit(p - w, label, threshold, image, labels, stack, top)
                if (y < h - 1) top = visit(p + w, label, threshold, image, labels, stack, top)
            }
            if (guided) {
                val cx = region.sumX / region.size
                val cy = region.sumY / region.size
                if (cx < w / 4.0 || cx > w * 3 / 4.0 || cy < h / 4.0 || cy > h * 3 / 4.0) continue
            }
            if (best == null || region.size > best.size) best = region
        }
        if (best == null || best.size < w * h / 50) return null
        best.labels = labels
        return best
    }

    private fun visit(p: Int, label: Int, threshold: Int, image: GrayImage, labels: IntArray, stack: IntArray, top: Int): Int {
        if (labels[p] != 0 || !image.searched[p] || image.pixels[p] < threshold) return top
        labels[p] = label
        stack[top] = p
        return top + 1
    }

    /**
     * Brightness of the document and of what is around it, the share of the document lost to glare
     * with the box around it, and the share of the background that is busy with edges.
     */
    private fun regionStats(image: GrayImage, region: Region): RegionStats {
        val w = image.width
        val labels = region.labels
        var docSum = 0L
        var docCount = 0
        var backSum = 0L
        var backCount = 0
        for (i in image.pixels.indices) {
            if (labels[i] == region.label) {
                docSum += image.pixels[i]
                docCount++
            } else if (image.searched[i]) {
                backSum += image.pixels[i]
                backCount++
            }
        }
        val docMean = if (docCount == 0) 0 else (docSum / docCount).toInt()
        val backMean = if (backCount == 0) 0 else (backSum / backCount).toInt()

        // Glare: pixels near white that stand well above the paper around them.
        val glareLevel = max(GLARE_LEVEL, docMean + 40)
        var glare = 0
        var gx0 = Int.MAX_VALUE
        var gy0 = Int.MAX_VALUE
        var gx1 = -1
        var gy1 = -1
        var busy = 0
        for (i in image.pixels.indices) {
            val x = i % w
            val y = i / w
            if (labels[i] == region.label) {
                if (image.pixels[i] >= glareLevel) {
                    glare++
                    gx0 = min(gx0, x)
                    gy0 = min(gy0, y)
                    gx1 = max(gx1, x)
                    gy1 = max(gy1, y)
                }
            } else if (image.searched[i] && x + 1 < w && y + 1 < image.height) {
                val dx = abs(image.pixels[i + 1] - image.pixels[i])
                val dy = abs(image.pixels[i + w] - image.pixels[i])
                if (dx + dy > BUSY_EDGE) busy++
            }
        }
        return RegionStats(
            documentMean = docMean,
            backgroundMean = backMean,
            glarePerMille = if (docCount == 0) 0 else glare * 1000 / docCount,
            glareBox = if (glare == 0) null else intArrayOf(gx0, gy0, gx1, gy1),
            backgroundEdgePerMille = if (backCount == 0) 0 else busy * 1000 / backCount,
        )
    }

    /**
     * How sharp the document's outline is: across the outline, the share of the whole brightness
     * step that happens between two neighbouring pixels (1000 for a clean step, less the more the
     * step is smeared). Not measured when the outline has too little contrast.
     */
    private fun edgeSharpness(image: GrayImage, corners: Array<Point>): Int {
        var sum = 0.0
        var samples = 0
        for (e in 0 until 4) {
            val a = corners[e]
            val b = corners[(e + 1) % 4]
            val len = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())
            if (len < 8) continue
            val nx = -(b.y - a.y) / len
            val ny = (b.x - a.x) / len
            for (s in 1 until EDGE_SAMPLES) {
                val t = s.toDouble() / EDGE_SAMPLES
                val px = a.x + (b.x - a.x) * t
                val py = a.y + (b.y - a.y) * t
                val profile = IntArray(2 * EDGE_REACH + 1)
                var inside = true
                for (k in -EDGE_REACH..EDGE_REACH) {
                    val x = (px + nx * k).roundToInt()
                    val y = (py + ny * k).roundToInt()
                    if (x < 0 || y < 0 || x >= image.width || y >= image.height) {
                        inside = false
                        break
                    }
                    profile[k + EDGE_REACH] = image.pixels[y * image.width + x]
                }
                if (!inside) continue
                val step = abs(profile.last() - profile.first())
                if (step < MIN_EDGE_STEP) continue
                var largest = 0
                for (k in 0 until profile.size - 1) largest = max(largest, abs(profile[k + 1] - profile[k]))
                sum += min(1.0, largest.toDouble() / step)
                samples++
            }
        }
        return if (samples < MIN_SHARPNESS_SAMPLES) Int.MIN_VALUE else (sum / samples * 1000).roundToInt()
    }

    private fun edge(from: Point, to: Point) = doubleArrayOf((to.x - from.x).toDouble(), (to.y - from.y).toDouble())

    private fun length(edge: DoubleArray) = hypot(edge[0], edge[1])

    private fun angleOf(edge: DoubleArray) = Math.toDegrees(atan2(edge[1], edge[0]))

    /** Degrees away from the nearest axis, 0..45. */
    private fun foldAngle(degrees: Double): Int {
        val a = ((degrees % 90) + 90) % 90
        return min(a, 90 - a).roundToInt()
    }

    private fun angleBetween(a: DoubleArray, b: DoubleArray): Int {
        val d = abs(angleOf(a) - angleOf(b)) % 180
        return min(d, 180 - d).roundToInt()
    }

    private fun quadArea(c: Array<Point>): Double {
        var twice = 0.0
        for (i in 0 until 4) {
            val p = c[i]
            val q = c[(i + 1) % 4]
            twice += p.x.toDouble() * q.y - q.x.toDouble() * p.y
        }
        return abs(twice) / 2
    }

    /** A connected bright region with the extreme points that make its corners. */
    private class Region(val label: Int) {
        var size = 0
        var sumX = 0.0
        var sumY = 0.0
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = -1
        var maxY = -1
        var touchesBorder = false
        lateinit var labels: IntArray
        private val topLeft = Point()
        private val topRight = Point()
        private val bottomRight = Point()
        private val bottomLeft = Point()
        private var minSum = Int.MAX_VALUE
        private var maxSum = Int.MIN_VALUE
        private var minDiff = Int.MAX_VALUE
        private var maxDiff = Int.MIN_VALUE

        fun add(x: Int, y: Int, w: Int, h: Int) {
            size++
            sumX += x
            sumY += y
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesBorder = true
            if (x + y < minSum) { minSum = x + y; topLeft.set(x, y) }
            if (x + y > maxSum) { maxSum = x + y; bottomRight.set(x, y) }
            if (x - y > maxDiff) { maxDiff = x - y; topRight.set(x, y) }
            if (x - y < minDiff) { minDiff = x - y; bottomLeft.set(x, y) }
        }

        fun corners() = arrayOf(Point(topLeft), Point(topRight), Point(bottomRight), Point(bottomLeft))
    }

    private class RegionStats(
        val documentMean: Int,
        val backgroundMean: Int,
        val glarePerMille: Int,
        val glareBox: IntArray?,
        val backgroundEdgePerMille: Int,
    )

    /**
     * The frame in grey, scaled down by a whole [step] so its longer side fits the capture segment,
     * and turned a quarter clockwise when the frame has to be rotated. [searched] is false where the
     * mask excludes a pixel.
     */
    private class GrayImage(
        val pixels: IntArray,
        val searched: BooleanArray,
        val width: Int,
        val height: Int,
        private val step: Int,
    ) {
        fun toFrame(p: Point) = Point(p.x * step, p.y * step)

        fun toFrame(pixels: Int) = pixels * step

        companion object {
            fun of(bytes: ByteArray, size: Size, colorSpace: ColorSpace, mask: IntArray?, segment: Int, rotate: Boolean): GrayImage {
                val fw = size.width
                val fh = size.height
                val step = max(1, ceil(max(fw, fh).toDouble() / max(1, segment)).toInt())
                val w = fw / step
                val h = fh / step
                val gray = IntArray(w * h)
                val searched = BooleanArray(w * h)
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        var sum = 0
                        for (dy in 0 until step) {
                            val row = (y * step + dy) * fw
                            for (dx in 0 until step) {
                                sum += luminance(bytes, row + x * step + dx, colorSpace)
                            }
                        }
                        gray[y * w + x] = sum / (step * step)
                        searched[y * w + x] = mask == null || mask[(y * step) * fw + x * step] != 0
                    }
                }
                if (!rotate) return GrayImage(gray, searched, w, h, step)
                // A quarter turn clockwise: the left column becomes the top row.
                val rotated = IntArray(w * h)
                val rotatedSearched = BooleanArray(w * h)
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        val target = x * h + (h - 1 - y)
                        rotated[target] = gray[y * w + x]
                        rotatedSearched[target] = searched[y * w + x]
                    }
                }
                return GrayImage(rotated, rotatedSearched, h, w, step)
            }

            private fun luminance(bytes: ByteArray, pixel: Int, colorSpace: ColorSpace): Int = when (colorSpace) {
                // NV21 starts with its full-size luminance plane.
                ColorSpace.NV21, ColorSpace.GRAY -> bytes[pixel].toInt() and 0xff
                ColorSpace.RGBA -> {
                    val i = pixel * 4
                    ((bytes[i].toInt() and 0xff) * 77 + (bytes[i + 1].toInt() and 0xff) * 150 + (bytes[i + 2].toInt() and 0xff) * 29) shr 8
                }
            }
        }
    }

    private companion object {
        const val GLARE_LEVEL = 250
        const val GLARE_WEIGHT = 10
        const val BUSY_EDGE = 60
        const val BACKGROUND_WEIGHT = 4
        const val EDGE_SAMPLES = 16
        const val EDGE_REACH = 3
        const val MIN_EDGE_STEP = 30
        const val MIN_SHARPNESS_SAMPLES = 8
    }
}
