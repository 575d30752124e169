package com.lanlazo.renbedex.controller

import android.content.Context
import com.lanlazo.renbedex.controller.a.DocumentAnalysisController
import com.lanlazo.renbedex.controller.a.ProcessedDocumentResult
import com.lanlazo.renbedex.core.Barcode
import com.lanlazo.renbedex.core.DocumentClassification
import com.lanlazo.renbedex.core.DocumentExtraction
import com.lanlazo.renbedex.core.MibiData
import com.lanlazo.renbedex.core.RenbeDexMibiData
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer
import config.DocumentSettingsUtils
import app.sched.WarningTracker

/**
 * Runs the analysis of one document capture: every frame goes through the document analysis,
 * whose hints and warnings are kept, and the photo that is taken becomes the session's result
 * together with what was read off the document and the session data.
 */
class RenbeDexController internal constructor(
    private val context: Context,
    private val settings: RenbeDexSettings,
    private val frameProcessor: DocumentAnalysisController,
) {
    constructor(context: Context, settings: RenbeDexSettings) : this(
        context,
        settings,
        DocumentAnalysisController(
            settings.analysis.a,
            RenbeDexDocumentAnalyzer(context, settings.analysis.a, settings.license)
        )
    )

    private val warningTracker = WarningTracker()
    private var lastResult: ProcessedDocumentResult? = null

    /**
     * Analyses a frame; the frame stays open.
     *
     * @throws com.lanlazo.renbedex.controller.a.ControllerException when the analysis cannot run
     */
    internal suspend fun processFrame(frame: com.lanlazo.renbedex.core.Frame): ProcessedDocumentResult {
        val result = frameProcessor.processFrame(frame)
        warningTracker.recordWarnings(result.warnings)
        lastResult = result
        return result
    }

    /**
     * The session's result for the taken photo: the JPEG (at [jpegQuality]), what the last frame
     * read off the document, the warnings seen in most frames and the session data.
     */
    fun finish(jpegImage: ByteArray, jpegQuality: Int, manual: Boolean): d_2.b_2 {
        val last = lastResult
        val warnings = warningTracker.getTopWarnings(MAX_WARNINGS, MIN_WARNING_PERCENT)
        val logger = MibiData.getSessionLogger()
        val metaData = logger.getMetaData()
        if (manual) metaData.manualTries++ else metaData.autoTries++
        logger.setSettings(settings)
        logger.addSessionInfo(
            MibiData.DocumentSessionInfo(
                docType = DocumentSettingsUtils.resolveDocType(settings.analysis.a.advanced).name,
                mode = if (manual) "Manual" else "Auto",
                fourCorners = last?.fourCorners,
                warnings = warnings.filter { it != UserAction.NONE }.map { it::class.java.simpleName },
                jpegQuality = jpegQuality,
                totalDuration = System.currentTimeMillis() - metaData.sessionStartTime,
                autoTries = metaData.autoTries,
                manualTries = metaData.manualTries,
            )
        )
        return d_2.b_2(
            jpegImage = jpegImage,
            extraction = last?.extraction,
            classification = null,
            barcode = null,
            warnings = warnings,
            renbedexMibiData = MibiData.buildRenbeDexMibiData(context),
            licenseExpired = last?.licenseExpired ?: false,
            rts = null,
        )
    }

    /** Ends the analysis; the controller cannot be used afterwards. */
    fun release() {
        frameProcessor.reset()
    }

    /** Why a capture could not go on. */
    sealed class Error {
        class FaceFailure(val failure: RenbeDexFaceAnalyzer.Result.Failure) : Error() {
            override fun toString() = "FaceFailure($failure)"
        }

        class DocumentFailure(val failure: RenbeDexDocumentAnalyzer.Result.Failure) : Error() {
            override fun toString() = "DocumentFailure($failure)"
        }
    }

    /** The result of a finished capture, by what was captured. */
    sealed class d_2 {

        /** A barcode capture. */
        class a_2(
            private val jpegImage: ByteArray,
            private val barcode: Barcode?,
            private val warnings: List<UserAction>,
            private val renbedexMibiData: RenbeDexMibiData,
            private val licenseExpired: Boolean,
            private val rts: String?,
        ) : d_2() {
            fun a(): Barcode? = barcode
            fun b(): ByteArray = jpegImage
            fun c(): Boolean = licenseExpired
            fun d(): RenbeDexMibiData = renbedexMibiData
            fun e(): String? = rts
            fun f(): List<UserAction> = warnings
        }

        /** A document capture. */
        class b_2(
            private val jpegImage: ByteArray,
            private val extraction: DocumentExtraction?,
            private val classification: DocumentClassification?,
            private val barcode: Barcode?,
            private val warnings: List<UserAction>,
            private val renbedexMibiData: RenbeDexMibiData,
            private val licenseExpired: Boolean,
            private val rts: String?,
        ) : d_2() {
            fun a(): Barcode? = barcode
            fun b(): DocumentClassification? = classification
            fun c(): DocumentExtraction? = extraction
            fun d(): ByteArray = jpegImage
            fun e(): Boolean = licenseExpired
            fun f(): RenbeDexMibiData = renbedexMibiData
            fun g(): String? = rts
            fun h(): List<UserAction> = warnings
        }

        /** A face capture, with the liveness record when one was made. */
        class c_2(
            private val jpegImage: ByteArray,
            private val aiBasedRts: ByteArray?,
            private val warnings: List<UserAction>,
            private val renbedexMibiData: RenbeDexMibiData,
            private val licenseExpired: Boolean,
            private val rts: String?,
        ) : d_2() {
            fun a(): ByteArray? = aiBasedRts
            fun b(): ByteArray = jpegImage
            fun c(): Boolean = licenseExpired
            fun d(): RenbeDexMibiData = renbedexMibiData
            fun e(): String? = rts
            fun f(): List<UserAction> = warnings
        }
    }

    private companion object {
        const val MAX_WARNINGS = 3
        const val MIN_WARNING_PERCENT = 50
    }
}
