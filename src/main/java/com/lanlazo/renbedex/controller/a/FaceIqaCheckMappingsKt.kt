/*
 * Maps each FaceIqaCheck both to the prompt shown when it fails and to the analyzer FaceCheck that
 * signals it passed. From that mapping it picks out the configured checks that the analyzer did
 * not report as passed.
 */
package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.FaceIqaCheck
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * Exhaustive over FaceIqaCheck, so a new check value will not compile until it has an action here
 * and a FaceCheck in isCheckFailed.
 */
internal fun FaceIqaCheck.toUserAction(): UserAction.Face {
    return when (this) {
        FaceIqaCheck.FACE_PRESENT -> UserAction.Face.NOT_FOUND
        FaceIqaCheck.SINGLE_FACE -> UserAction.Face.MULTIPLE_FACES
        FaceIqaCheck.GOOD_ANGLE -> UserAction.Face.STRAIGHTEN
        FaceIqaCheck.FACE_CLOSE_ENOUGH -> UserAction.Face.TOO_FAR
        FaceIqaCheck.FACE_WITHIN_BOUNDS -> UserAction.Face.TOO_CLOSE
        FaceIqaCheck.EYES_OPEN -> UserAction.Face.OPEN_EYES
    }
}

/**
 * Returns a list of the failed checks given the list that SDK returns.
 */
internal fun List<FaceIqaCheck>.failedChecks(
    passedFaceChecks: List<RenbeDexFaceAnalyzer.Result.Processed.FaceCheck>
): List<FaceIqaCheck> {
    // Keeps a check when its FaceCheck is absent from passedFaceChecks and preserves this list's
    // order. An empty passed list returns every check.
    return filterNot { it.isCheckFailed(passedFaceChecks) }
}

private fun FaceIqaCheck.isCheckFailed(
    passedFaceChecks: List<RenbeDexFaceAnalyzer.Result.Processed.FaceCheck>
): Boolean {
    val faceCheck = when (this) {
        FaceIqaCheck.FACE_PRESENT -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_FOUND
        FaceIqaCheck.SINGLE_FACE -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_SINGLE_FACE_DETECTED
        FaceIqaCheck.GOOD_ANGLE -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MAX_ANGLE
        FaceIqaCheck.FACE_CLOSE_ENOUGH -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_FILL
        FaceIqaCheck.FACE_WITHIN_BOUNDS -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_FACE_WITHIN_MIN_PADDING
        FaceIqaCheck.EYES_OPEN -> RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_WITH_EYES_OPEN
    }
    // Returns true when the matching FaceCheck is present, meaning the check passed; failedChecks
    // relies on this by dropping such checks with filterNot.
    return faceCheck in passedFaceChecks
}
