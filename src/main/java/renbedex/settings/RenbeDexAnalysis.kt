/*
 * Extension functions that pick analysis settings per RenbeDexSettings use case, preferring values
 * already on the Analysis and falling back to fixed per-use-case defaults. resolveQuality falls
 * back to defaultAnalysis, which passes a per-use-case number to f(); the other resolvers use
 * literal fallbacks.
 */
package renbedex.settings

import com.lanlazo.renbedex.core.RenbeDexSettings

val defaultSensitivity = RenbeDexSettings.Analysis.MotionDetectorSensitivity.HIGH
fun RenbeDexSettings.Analysis.Companion.defaultAnalysis(useCase: RenbeDexSettings.UseCase): RenbeDexSettings.Analysis {
    val analysis = RenbeDexSettings.Analysis()
    val documentQuality = when (useCase) {
        RenbeDexSettings.UseCase.FACE -> 95
        RenbeDexSettings.UseCase.CHECK_FRONT -> 30
        RenbeDexSettings.UseCase.CHECK_BACK -> 30
        else -> 90
    }
    analysis.f(documentQuality)

    return analysis
}

fun RenbeDexSettings.Analysis.aiPayloadSize() = RenbeDexSettings.Analysis.AiBasedRtsPayloadSize.SMALL

fun RenbeDexSettings.Analysis.resolveQuality(useCase: RenbeDexSettings.UseCase): Int {
    val documentQuality = d()
    // FACE with face capture on ignores d(); the result is 70 while aiPayloadSize() is SMALL.
    if (useCase == RenbeDexSettings.UseCase.FACE && isFaceCaptureEnabled(useCase)) {
        return if (aiPayloadSize() == RenbeDexSettings.Analysis.AiBasedRtsPayloadSize.SMALL) 70 else 100
    }

    // d() is kept only when it is in 0..100 and either at least 50 or the use case is a check
    // side: 40 stays for CHECK_FRONT but is replaced for FACE, and 120 is always replaced.
    return if (documentQuality != null && documentQuality in 0..100 && (documentQuality !in 0..49 || useCase == RenbeDexSettings.UseCase.CHECK_FRONT || useCase == RenbeDexSettings.UseCase.CHECK_BACK)) documentQuality else RenbeDexSettings.Analysis.defaultAnalysis(useCase).d()!!
}

fun RenbeDexSettings.Analysis.resolveLimit(useCase: RenbeDexSettings.UseCase): Int {
    val documentLimit = c()
    // A null or non-positive c(), say 0, falls back to 0 for FACE and BARCODE and to 1000
    // otherwise.
    return if (documentLimit != null && documentLimit > 0) documentLimit else if (useCase == RenbeDexSettings.UseCase.FACE || useCase == RenbeDexSettings.UseCase.BARCODE) 0 else 1000
}

fun RenbeDexSettings.Analysis.resolveMotionSensitivity(useCase: RenbeDexSettings.UseCase): RenbeDexSettings.Analysis.MotionDetectorSensitivity? {
    return when (useCase) {
        RenbeDexSettings.UseCase.FACE -> RenbeDexSettings.Analysis.MotionDetectorSensitivity.NONE
        RenbeDexSettings.UseCase.CHECK_FRONT -> RenbeDexSettings.Analysis.MotionDetectorSensitivity.NONE
        RenbeDexSettings.UseCase.CHECK_BACK -> RenbeDexSettings.Analysis.MotionDetectorSensitivity.NONE
        RenbeDexSettings.UseCase.BARCODE -> RenbeDexSettings.Analysis.MotionDetectorSensitivity.NONE
        else -> {
            // Only use cases other than face, the two check sides and barcode consult e(),
            // defaulting to HIGH when it is null.
            e() ?: defaultSensitivity
        }
    }
}

fun RenbeDexSettings.Analysis.hasAutoTrigger(useCase: RenbeDexSettings.UseCase): Boolean {
    return when (useCase) {
        // A null trigger counts as no auto trigger, the same as MANUAL.
        RenbeDexSettings.UseCase.FACE -> b.b() != null && b.b() != RenbeDexSettings.Analysis.Face.Trigger.MANUAL
        RenbeDexSettings.UseCase.BARCODE -> c.c() != null && c.c() != RenbeDexSettings.Analysis.Barcode.Trigger.MANUAL
        else -> a.j() != null && a.j() != RenbeDexSettings.Analysis.Document.Trigger.MANUAL
    }
}

fun RenbeDexSettings.Analysis.isFaceCaptureEnabled(useCase: RenbeDexSettings.UseCase): Boolean {
    // Elvis binds tighter than == and &&, so this reads as a FACE check and b() with null treated
    // as false.
    return useCase == RenbeDexSettings.UseCase.FACE && b() ?: false
}
