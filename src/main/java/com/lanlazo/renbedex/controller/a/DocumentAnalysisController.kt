/*
 * Turns each analysed frame into a hint and a capture signal. When checks fail, the hold timer is
 * reset and the first failed check becomes the hint. Once every check passes, the state moves from
 * NONE to RUNNING and, after holdStillMillis on the injected clock, to COMPLETE, where the photo
 * may be taken. An analyser failure ends the capture with ControllerException.
 */
package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.controller.RenbeDexController
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer
import config.DocumentSettingsUtils

/**
 * Document Analysis Controller which processes [Frame]s with [RenbeDexDocumentAnalyzer]: once the
 * document has passed every configured image check for [holdStillMillis] in a row, the photo can
 * be taken.
 */
internal class DocumentAnalysisController(
    settings: RenbeDexSettings.Analysis.Document,
    private val documentAnalyzer: RenbeDexDocumentAnalyzer,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val holdStillMillis: Long = HOLD_STILL_MILLIS,
) : SuspendingFrameProcessor {

    /**
     * Kept in the order the settings give; the first failed check in this list picks the hint.
     */
    private val iqaChecks = DocumentSettingsUtils.getPrioritizedIqaChecks(settings.advanced)

    private var state: y = y.NONE

    private var holdStartTs = 0L

    /**
     * Releases the analyser; the state and the hold timer are left as they are.
     */
    override fun reset() {
        documentAnalyzer.release()
    }

    override suspend fun processFrame(frame: Frame): ProcessedDocumentResult {
        return when (val result = documentAnalyzer.analyze(frame)) {
            is RenbeDexDocumentAnalyzer.Result.Processed -> {
                val failedChecks = iqaChecks.failedChecks(result.passedDocumentChecks, result.skippedDocumentChecks)
                val userAction: UserAction = if (failedChecks.isNotEmpty()) {
                    // Any failure, even after COMPLETE, starts the hold over.
                    state = y.NONE
                    holdStartTs = 0L
                    failedChecks.first().toUserAction()
                } else {
                    when (state) {
                        y.NONE -> {
                            state = y.RUNNING
                            holdStartTs = currentTime()
                            UserAction.Document.HOLD_STILL
                        }
                        y.RUNNING -> {
                            // If the hold started at 1000 with 500 ms, a frame at 1499 still gets
                            // HOLD_STILL and one at 1500 completes.
                            if (currentTime() >= holdStartTs + holdStillMillis) {
                                state = y.COMPLETE
                                UserAction.NONE
                            } else {
                                UserAction.Document.HOLD_STILL
                            }
                        }
                        // Stays complete until a check fails.
                        y.COMPLETE -> UserAction.NONE
                    }
                }
                // warnings lists every failed check, while userAction names only the first.
                ProcessedDocumentResult(
                    userAction = userAction,
                    readyToCapture = state == y.COMPLETE,
                    warnings = failedChecks.map { it.toUserAction() },
                    fourCorners = result.fourCorners,
                    extraction = result.extraction,
                    licenseExpired = result.licenseExpired,
                )
            }
            is RenbeDexDocumentAnalyzer.Result.Failure -> throw ControllerException(RenbeDexController.Error.DocumentFailure(result))
        }
    }

    private companion object {
        /**
         * Hold time used when none is passed to the constructor.
         */
        const val HOLD_STILL_MILLIS = 500L
    }
}
