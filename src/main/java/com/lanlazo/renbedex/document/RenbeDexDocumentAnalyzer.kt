/*
 * Runs document image analysis on camera frames, gated by a license check done once at
 * construction. While display listening is enabled, a display listener keeps the current rotation
 * up to date. analyze first checks the license. It then normalises the frame's pixel format and
 * works out whether the frame must be rotated. The frame goes to the native wrapper, with or
 * without a mask, and the wrapper's output goes through DocumentIqaAnalyzer before everything is
 * packed into Result.Processed. Call release when done so the display listener registered in init
 * is removed.
 */
package com.lanlazo.renbedex.document

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import com.lanlazo.renbedex.core.AccountRelatedDataCallbackWrapper
import com.lanlazo.renbedex.core.ColorSpace
import com.lanlazo.renbedex.core.DisplayUtils
import com.lanlazo.renbedex.core.DocumentExtraction
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.JpegFrameDecoder
import com.lanlazo.renbedex.core.LicenseException
import com.lanlazo.renbedex.core.RenbeDexFeature
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.MibiData
import com.lanlazo.renbedex.document.internal.DocumentAnalyzerNativeWrapper
import config.DocumentSettingsUtils
import app.camera.frame.FrameMetadata
import java.lang.ref.WeakReference

/**
 * Lets the caller inject the starting rotation, the normalizer flag and the native wrapper.
 * Passing displayListening as false skips both registering and unregistering the display listener.
 */
class RenbeDexDocumentAnalyzer internal constructor(
    activityContext: Context,
    settings: RenbeDexSettings.Analysis.Document,
    license: String,
    private var rotation: Int,
    useNormalizers: Boolean,
    private val displayListening: Boolean,
    private val nativeWrapper: DocumentAnalyzerNativeWrapper,
) {
    /**
     * Reads the current orientation from the context and always listens for display changes.
     * Normalizers are on unless the resolved trigger is MANUAL.
     */
    constructor(activityContext: Context, settings: RenbeDexSettings.Analysis.Document, license: String) : this(
        activityContext = activityContext,
        settings = settings,
        license = license,
        rotation = DisplayUtils.getOrientation(activityContext),
        useNormalizers = DocumentSettingsUtils.resolveTrigger(settings) != RenbeDexSettings.Analysis.Document.Trigger.MANUAL,
        displayListening = true,
        nativeWrapper = DocumentAnalyzerNativeWrapper()
    )

    /**
     * Everything below reads the object returned by settings.clone(), not the caller's instance
     * passed in.
     */
    private val settings = settings.clone()
    private val docType = DocumentSettingsUtils.resolveDocType(settings.advanced)
    private val documentChecker = DocumentIqaAnalyzer(settings, useNormalizers)
    /**
     * A weak reference so the analyzer does not hold the activity alive; the listener simply skips
     * the update once the context is collected.
     */
    private val contextRef: WeakReference<Context> = WeakReference(activityContext)
    private val logger = MibiData.getSessionLogger()

    // Keeps the display rotation up to date while the context is still alive.
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayChanged(displayId: Int) {
            contextRef.get()?.let { rotation = DisplayUtils.getOrientation(it) }
        }

        override fun onDisplayRemoved(displayId: Int) = Unit
    }
    /**
     * licensed and licenseExpired must be declared before licenseError. Kotlin runs property
     * initializers in declaration order, so if they came later, their false initializers would
     * overwrite what the try block assigns.
     */
    private var licensed = false
    private var licenseExpired = false
    /**
     * On LicenseException, licensed stays false and this holds the exception message. If that
     * message is null, analyze falls through to the licensed check and returns Unavailable instead
     * of License.
     */
    private val licenseError: String? = try {
        licensed = nativeWrapper.verifyLicense(license, docType)
        licenseExpired = AccountRelatedDataCallbackWrapper.isLicenseExpired(license)
        null
    } catch (e: LicenseException) {
        e.message
    }
    /**
     * True only when validateFeature returns without throwing. Any thrown error logs an event and
     * yields false, which later suppresses the OCR document data.
     */
    private val extractionEnabled = runCatching {
        AccountRelatedDataCallbackWrapper.validateFeature(license, RenbeDexFeature.DOCUMENT_EXTRACTION.value)
    }.fold(
        onSuccess = { true },
        onFailure = {
            logger.logEvent("ODELF")
            false
        }
    )

    /**
     * Runs after all property initializers above. The handler uses the calling thread's looper, or
     * the main looper if that thread has none.
     */
    init {
        if (displayListening) {
            val displayManager = activityContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayManager.registerDisplayListener(displayListener, Handler(Looper.myLooper() ?: Looper.getMainLooper()))
        }
    }

    /**
     * Returns a Failure without touching the native code when the license failed; licenseError is
     * checked before licensed.
     */
    fun analyze(frame: Frame, mask: IntArray? = null): Result {
        licenseError?.let {
            logger.logEvent("EDALF")
            return Result.Failure.License(it)
        }
        if (!licensed) {
            logger.logEvent("EDALL")
            return Result.Failure.Unavailable
        }

        // NV21 bytes pass through unchanged. JPEG is decoded first, and a failed decode returns
        // Unavailable. The RGBA and GRAY color space values are compared directly against the
        // frame's image format code. Anything else returns UnsupportedFormat.
        val (imageBytes, colorSpace) = when (frame.imageFormat) {
            ImageFormat.NV21 -> frame.imageBytes to ColorSpace.NV21
            ImageFormat.JPEG -> {
                val decoded = JpegFrameDecoder.decode(frame.imageBytes) ?: return Result.Failure.Unavailable
                decoded.imageBytes to ColorSpace.fromValue(decoded.imageFormat)
            }
            ColorSpace.RGBA.value, ColorSpace.GRAY.value -> {
                frame.imageBytes to ColorSpace.fromValue(frame.imageFormat)
            }
            else -> {
                logger.logEvent("EDAIF")
                return Result.Failure.UnsupportedFormat
            }
        }

        // rotationDegrees / 90 turns degrees into quarter turns, for example 270 gives 3. Integer
        // division means 45 gives 0.
        val needToRotate = DisplayUtils.isOrientationMismatch(
            orientation = DocumentSettingsUtils.resolveCameraOrientation(settings, rotation),
            deviceOrientation = rotation,
            rotation = frame.rotationDegrees / 90
        )

        // The mask only selects the native entry point; every other argument is the same in both
        // calls.
        val callbackResults = with(nativeWrapper) {
            if (mask == null) {
                analyzeFrame(
                    imageBytes = imageBytes,
                    imageSize = frame.imageSize,
                    colorSpace = colorSpace,
                    documentType = docType,
                    anyCaptureGuideEnabled = DocumentSettingsUtils.isAnyCaptureGuideEnabled(settings.captureGuides),
                    needToRotate = needToRotate,
                    captureSegment = DocumentSettingsUtils.resolveCaptureSegment(settings.advanced)
                )
            } else {
                analyzeFrameWithMask(
                    imageBytes = imageBytes,
                    mask = mask,
                    imageSize = frame.imageSize,
                    colorSpace = colorSpace,
                    documentType = docType,
                    anyCaptureGuideEnabled = DocumentSettingsUtils.isAnyCaptureGuideEnabled(settings.captureGuides),
                    needToRotate = needToRotate,
                    captureSegment = DocumentSettingsUtils.resolveCaptureSegment(settings.advanced)
                )
            }
        }

        // The frame counts as aligned with the device exactly when no rotation is needed.
        val frameMetadata = FrameMetadata(
            alignedWithDevice = !needToRotate,
            size = frame.imageSize
        )
        // The checker turns the raw native output into passed and skipped checks, corner arrays
        // and the extracted data box and corner map used below.
        val documentCheckerResults = documentChecker.analyze(callbackResults, frameMetadata)

        return Result.Processed(
            documentIqasResult = callbackResults.toProcessedResult(),
            passedDocumentChecks = documentCheckerResults.passedDocumentChecks,
            skippedDocumentChecks = documentCheckerResults.skippedDocumentChecks,
            fourCorners = documentCheckerResults.fourCorners,
            glareCorners = documentCheckerResults.glareCorners,
            extraction = DocumentExtraction(
                extractedDataQuadBoundingBox = documentCheckerResults.extractedData,
                documentData = if (extractionEnabled) {
                    // Only the OCR document data depends on the extraction feature; the bounding
                    // box and corner map are filled either way.
                    callbackResults.documentOcr.toDocumentData()
                } else {
                    null
                },
                extractedDataCornersMap = documentCheckerResults.extractedDataCorners
            ),
            licenseExpired = licenseExpired
        )
    }

    /**
     * Only unregisters when the listener was registered in init; call this once, when the analyzer
     * is no longer used.
     */
    fun release() {
        if (displayListening) {
            val displayManager = contextRef.get()?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayManager.unregisterDisplayListener(displayListener)
        }
    }

    /**
     * analyze returns one of these. License carries the verification message. Unavailable covers
     * an unlicensed analyzer or a failed JPEG decode. UnsupportedFormat covers any other pixel
     * format.
     */
    sealed class Result {
        sealed class Failure : Result() {
            object Unavailable : Failure()
            object UnsupportedFormat : Failure()
            data class License(val reason: String) : Failure()
        }

        /**
         * Built from two sources: the native per-frame measurements, converted via
         * toProcessedResult, and the DocumentIqaAnalyzer output for checks, corners and
         * extraction.
         */
        data class Processed(
            val documentIqasResult: DocumentIqasResult,
            val passedDocumentChecks: List<DocumentCheck>,
            val skippedDocumentChecks: List<DocumentCheck>,
            val fourCorners: Array<IntArray>,
            val glareCorners: Array<IntArray>,
            val extraction: DocumentExtraction?,
            val licenseExpired: Boolean
        ) : Result() {
            data class DocumentIqasResult(
                val brightness: Int,
                val sharpness: Int,
                val fourCornerConfidence: Int,
                val skewAngle: Int,
                val rotationAngle: Int,
                val horizontalFill: Int,
                val padding: Int,
                val noGlareConfidence: Int,
                val solidBackgroundConfidence: Int,
                val contrastConfidence: Int,
                val mrzConfidence: Int,
                val fourCorners: Array<Point>,
                val documentBoundingBox: Array<Point>,
                val glareBoundingBox: Array<Point>
            )
            /**
             * The kinds of check reported in passedDocumentChecks and skippedDocumentChecks.
             */
            enum class DocumentCheck {
                IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE,
                IS_WITHIN_MIN_HORIZONTAL_FILL,
                IS_WITHIN_MIN_BRIGHTNESS,
                IS_WITHIN_MAX_BRIGHTNESS,
                IS_WITHIN_MAX_SKEW_ANGLE,
                IS_WITHIN_MIN_SHARPNESS,
                IS_WITHIN_MIN_PADDING,
                IS_WITHIN_MAX_ROTATION_ANGLE,
                IS_WITHIN_MIN_CONTRAST,
                IS_WITHIN_MAX_BUSY_BACKGROUND,
                IS_WITHIN_MAX_GLARE,
                IS_CORRECT_DOCUMENT,
                IS_WITHIN_MIN_EXTRACTION_CONFIDENCE,
            }
        }
    }
}
