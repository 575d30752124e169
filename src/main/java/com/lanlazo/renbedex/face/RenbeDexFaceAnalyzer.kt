package com.lanlazo.renbedex.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.FaceDetector
import com.lanlazo.renbedex.core.AccountRelatedDataCallbackWrapper
import com.lanlazo.renbedex.core.ColorSpace
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.LicenseException
import com.lanlazo.renbedex.core.RenbeDexFeature
import com.lanlazo.renbedex.core.RenbeDexSettings
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Finds the face in a frame and checks it for a selfie.
 *
 * The vendor's native face analyzer is not part of this program. This replacement uses the
 * platform's face detector ([FaceDetector]), which finds faces by their eyes: it measures whether
 * a face is there, whether it is the only one, how large it is and whether it lies inside the
 * frame. The head's angle, open eyes and smiles are not measured, so those checks never pass, and
 * a capture that waits for a smile cannot be served.
 */
class RenbeDexFaceAnalyzer(settings: RenbeDexSettings.Analysis.Face, license: String) {

    private val needsSmile = FaceAnalysisSettings.requireTrigger(settings) == RenbeDexSettings.Analysis.Face.Trigger.AUTO_SMILE
    private var licenseExpired = false

    /** Assigns [licenseExpired], so it must stay below it. */
    private val licenseError: String? = try {
        AccountRelatedDataCallbackWrapper.validateFeature(license, RenbeDexFeature.FACE_ANALYSIS.value)
        licenseExpired = AccountRelatedDataCallbackWrapper.isLicenseExpired(license)
        null
    } catch (e: LicenseException) {
        e.message ?: "The licence key was refused"
    }

    @Volatile
    private var released = false

    fun analyze(frame: Frame): Result {
        licenseError?.let { return Result.Failure.License(it) }
        if (released || needsSmile) {
            return Result.Failure.Unavailable
        }
        val bitmap = toUprightBitmap(frame) ?: return Result.Failure.UnsupportedFormat
        try {
            val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
            val count = FaceDetector(bitmap.width, bitmap.height, MAX_FACES).findFaces(bitmap, faces)
            val found = faces.take(count).filterNotNull().filter { it.confidence() >= FaceDetector.Face.CONFIDENCE_THRESHOLD }
            val face = found.maxByOrNull { it.eyesDistance() }
            val passed = mutableListOf<Result.Processed.FaceCheck>()
            if (face == null) {
                return Result.Processed(passed, Result.Processed.FaceIqasResult(0, 0, 0, 0), emptyArray(), licenseExpired)
            }
            passed += Result.Processed.FaceCheck.IS_FACE_FOUND
            if (found.size == 1) passed += Result.Processed.FaceCheck.IS_SINGLE_FACE_DETECTED

            // The face is about two eye distances wide, from an eye distance above the eyes to one
            // and a half below them.
            val mid = PointF()
            face.getMidPoint(mid)
            val eyes = face.eyesDistance()
            val box = Rect(
                (mid.x - eyes).roundToInt(), (mid.y - eyes).roundToInt(),
                (mid.x + eyes).roundToInt(), (mid.y + eyes * 1.5f).roundToInt()
            )
            val fill = box.width() * 1000 / bitmap.width
            val padding = min(min(box.left, box.top), min(bitmap.width - box.right, bitmap.height - box.bottom))
            if (fill >= MIN_FILL) passed += Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_FILL
            if (padding >= min(bitmap.width, bitmap.height) * MIN_PADDING / 1000) {
                passed += Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_PADDING
            }
            return Result.Processed(
                passedFaceChecks = passed,
                faceIqasResult = Result.Processed.FaceIqasResult(
                    faceCount = found.size,
                    confidence = (face.confidence() * 1000).roundToInt(),
                    fill = fill,
                    padding = padding,
                ),
                faceBoundingBox = arrayOf(
                    intArrayOf(box.left, box.top), intArrayOf(box.right, box.top),
                    intArrayOf(box.right, box.bottom), intArrayOf(box.left, box.bottom)
                ),
                licenseExpired = licenseExpired,
            )
        } finally {
            bitmap.recycle()
        }
    }

    /** Ends the analysis; later frames are refused. */
    fun release() {
        released = true
    }

    /** The frame as an RGB_565 bitmap turned upright, with an even width as the detector needs. */
    private fun toUprightBitmap(frame: Frame): Bitmap? {
        val width = frame.imageSize.width
        val height = frame.imageSize.height
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val decoded: Bitmap = when (frame.imageFormat) {
            ImageFormat.NV21 -> {
                val jpeg = ByteArrayOutputStream()
                YuvImage(frame.imageBytes, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, jpeg)
                BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size(), options)
            }
            ImageFormat.JPEG -> BitmapFactory.decodeByteArray(frame.imageBytes, 0, frame.imageBytes.size, options)
            ColorSpace.RGBA.value -> {
                val argb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                argb.copyPixelsFromBuffer(ByteBuffer.wrap(frame.imageBytes))
                argb.copy(Bitmap.Config.RGB_565, false).also { argb.recycle() }
            }
            else -> null
        } ?: return null
        val upright = if (frame.rotationDegrees % 360 == 0) {
            decoded
        } else {
            val matrix = Matrix().apply { postRotate(frame.rotationDegrees.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        val evenWidth = upright.width and 1.inv()
        if (evenWidth < 2) return null
        val result = Bitmap.createBitmap(upright, 0, 0, evenWidth, upright.height).copy(Bitmap.Config.RGB_565, false)
        if (upright !== decoded) upright.recycle()
        decoded.recycle()
        return result
    }

    sealed class Result {
        sealed class Failure : Result() {
            object Unavailable : Failure()
            object UnsupportedFormat : Failure()
            data class License(val reason: String) : Failure()
        }

        class Processed(
            val passedFaceChecks: List<FaceCheck>,
            val faceIqasResult: FaceIqasResult,
            val faceBoundingBox: Array<IntArray>,
            val licenseExpired: Boolean,
        ) : Result() {

            /**
             * What was measured: the number of faces, the detector's confidence (0..1000), the face's
             * width in thousandths of the frame's width and its distance in pixels from the nearest
             * edge.
             */
            data class FaceIqasResult(
                val faceCount: Int,
                val confidence: Int,
                val fill: Int,
                val padding: Int,
            )

            enum class FaceCheck {
                IS_FACE_FOUND,
                IS_SINGLE_FACE_DETECTED,
                IS_FACE_WITHIN_MAX_ANGLE,
                IS_FACE_WITHIN_MIN_FILL,
                IS_FACE_WITHIN_MIN_PADDING,
                IS_WITH_EYES_OPEN,
                IS_SMILING,
            }
        }
    }

    private companion object {
        const val MAX_FACES = 2
        const val MIN_FILL = 300
        const val MIN_PADDING = 20
        const val JPEG_QUALITY = 90
    }
}
