package com.lanlazo.renbedex.face

import com.lanlazo.renbedex.core.FaceIqaCheck
import com.lanlazo.renbedex.core.RenbeDexSettings

/**
 * Face analysis settings with their defaults filled in.
 */
object FaceAnalysisSettings {

    @JvmStatic
    fun requireTrigger(settings: RenbeDexSettings.Analysis.Face): RenbeDexSettings.Analysis.Face.Trigger =
        settings.b() ?: RenbeDexSettings.Analysis.Face.Trigger.AUTO

    /**
     * The face checks a capture must pass, in the order their hints are shown. By default these are
     * the checks the face analyzer measures.
     */
    @JvmStatic
    fun getPrioritizedIqaChecks(advanced: RenbeDexSettings.Analysis.Face.Advanced): List<FaceIqaCheck> =
        advanced.iqaChecks ?: listOf(
            FaceIqaCheck.FACE_PRESENT,
            FaceIqaCheck.SINGLE_FACE,
            FaceIqaCheck.FACE_WITHIN_BOUNDS,
            FaceIqaCheck.FACE_CLOSE_ENOUGH,
        )

    /**
     * How long, in milliseconds, the face must pass every check before the trigger decides: a
     * second for the automatic trigger, half of that before asking for a smile, none for the
     * user's own tap.
     */
    @JvmStatic
    fun getTriggerDelay(
        advanced: RenbeDexSettings.Analysis.Face.Advanced,
        trigger: RenbeDexSettings.Analysis.Face.Trigger,
    ): Long = advanced.triggerDelay ?: when (trigger) {
        RenbeDexSettings.Analysis.Face.Trigger.AUTO -> 1000L
        RenbeDexSettings.Analysis.Face.Trigger.AUTO_SMILE -> 500L
        RenbeDexSettings.Analysis.Face.Trigger.MANUAL -> 0L
    }
}
