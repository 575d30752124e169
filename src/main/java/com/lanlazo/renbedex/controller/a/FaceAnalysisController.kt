/*
 * Turns each camera frame into a ProcessedFaceResult by running the face analyzer, comparing the
 * checks it passed against the configured IQA checks, and timing how long the face has held still.
 * A frame that fails any configured check resets the hold. Consecutive clean frames move state
 * from NONE to RUNNING and, once the trigger delay has elapsed, to COMPLETE, after which the
 * trigger strategy picked from the settings supplies the user action. The hold state and start
 * time persist across processFrame calls, so each result depends on the sequence of frames fed to
 * one instance.
 */
package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.controller.RenbeDexController
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.FaceAnalysisSettings
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * Face Analysis Controller which process [Frame]s to perform face analysis by using [RenbeDexFaceAnalyzer].
 */
internal class FaceAnalysisController constructor(
    private val settings: RenbeDexSettings.Analysis.Face,
    license: String,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val includeIqaResults: Boolean = true,
    private val faceAnalyzer: RenbeDexFaceAnalyzer = RenbeDexFaceAnalyzer(settings, license)
) : SuspendingFrameProcessor {

    /**
     * Holds the hold progress between frames; it moves NONE to RUNNING to COMPLETE on clean frames
     * and back to NONE on any failed check.
     */
    private var state: y = y.NONE

    /**
     * Clock reading taken when the hold began, compared against the trigger delay; zero while no
     * hold is running.
     */
    private var holdStartTs = 0L

    /**
     * The strategy is chosen once at construction from the required trigger setting, and the when
     * covers all three trigger values.
     */
    private val trigger = when (FaceAnalysisSettings.requireTrigger(settings)) {
        RenbeDexSettings.Analysis.Face.Trigger.AUTO -> AutoTriggerStrategy()
        RenbeDexSettings.Analysis.Face.Trigger.AUTO_SMILE -> AutoSmileTriggerStrategy()
        RenbeDexSettings.Analysis.Face.Trigger.MANUAL -> ManualTriggerStrategy()
    }

    /**
     * Only releases the face analyzer; state and holdStartTs keep their current values.
     */
    override fun reset() {
        faceAnalyzer.release()
    }

    override suspend fun processFrame(frame: Frame): ProcessedFaceResult {
        // A Failure result from the analyzer is thrown as a ControllerException instead of being
        // returned.
        return when (val result = faceAnalyzer.analyze(frame)) {
            is RenbeDexFaceAnalyzer.Result.Processed -> {

                // Check to see which of the configured IQA checks failed
                val selfieIqaChecks = FaceAnalysisSettings.getPrioritizedIqaChecks(settings.advanced)
                // Failed checks keep the order returned by getPrioritizedIqaChecks, so the first
                // entry is the highest-priority problem.
                val failedChecks = selfieIqaChecks.failedChecks(result.passedFaceChecks)

                var userAction: UserAction = UserAction.NONE

                if (failedChecks.isNotEmpty()) {
                    // The first failed check decides the prompt. For example, if GOOD_ANGLE comes
                    // before EYES_OPEN and both fail, the user sees STRAIGHTEN. Any failure also
                    // restarts the hold from scratch.
                    userAction = failedChecks.firstOrNull()?.toUserAction() ?: UserAction.Face.NOT_FOUND
                    state = y.NONE
                    holdStartTs = 0L
                    trigger.a()
                }
                else {
                    userAction = when (state) {
                        y.NONE -> {
                            state = y.RUNNING
                            holdStartTs = currentTime()
                            UserAction.Face.HOLD_STILL
                        }
                        y.RUNNING -> {
                            // The comparison is strict and uses the same clock as holdStartTs
                            // (milliseconds with the default). With holdStartTs 1000 and a delay
                            // of 1500, a frame at 2500 still yields HOLD_STILL, and one at 2501
                            // completes.
                            if (currentTime() > holdStartTs + FaceAnalysisSettings.getTriggerDelay(
                                    settings.advanced,
                                    FaceAnalysisSettings.requireTrigger(settings)
                                )
                            ) {
                                state = y.COMPLETE
                                // From this frame on, the user action is whatever the trigger
                                // returns, and it keeps being consulted while state stays
                                // COMPLETE.
                                trigger.b(frame, result)
                            } else {
                                UserAction.Face.HOLD_STILL
                            }
                        }
                        y.COMPLETE -> {
                            trigger.b(frame, result)
                        }
                    }
                }

                // Warnings list every failed check as an action, while userAction carries only the
                // first one. IQA details are dropped when includeIqaResults is false.
                ProcessedFaceResult(
                    userAction = userAction,
                    faceIqasResult = if (includeIqaResults) result.faceIqasResult else null,
                    warnings = failedChecks.map { it.toUserAction() },
                    faceBoundingBox = result.faceBoundingBox,
                    licenseExpired = result.licenseExpired
                )
            }
            is RenbeDexFaceAnalyzer.Result.Failure -> throw ControllerException(RenbeDexController.Error.FaceFailure(result))
        }
    }
}
