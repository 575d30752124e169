/*
 * Links each configurable image check to the hint shown when it fails and to the analyser checks
 * behind it. DocumentAnalysisController calls failedChecks to find which configured checks failed
 * in a frame. It then calls toUserAction to turn them into hints and warnings.
 */
package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.DocumentIqaCheck
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck

/**
 * The when has no else, so every new check needs a branch here and one in documentChecks.
 */
internal fun DocumentIqaCheck.toUserAction(): UserAction.Document = when (this) {
    DocumentIqaCheck.FOUR_CORNER_CONFIDENCE -> UserAction.Document.NOT_FOUND
    DocumentIqaCheck.CLOSE_ENOUGH -> UserAction.Document.TOO_FAR
    DocumentIqaCheck.NOT_TOO_BRIGHT -> UserAction.Document.TOO_BRIGHT
    DocumentIqaCheck.NOT_TOO_DARK -> UserAction.Document.TOO_DARK
    DocumentIqaCheck.GOOD_ANGLE -> UserAction.Document.STRAIGHTEN
    // Gives the same hint the controller shows while the hold timer runs.
    DocumentIqaCheck.SHARP_ENOUGH -> UserAction.Document.HOLD_STILL
    DocumentIqaCheck.WITHIN_BOUNDS -> UserAction.Document.TOO_CLOSE
    DocumentIqaCheck.GOOD_CONTRAST -> UserAction.Document.USE_DARK_BACKGROUND
    DocumentIqaCheck.PLAIN_BACKGROUND -> UserAction.Document.USE_PLAIN_BACKGROUND
    DocumentIqaCheck.NO_GLARE -> UserAction.Document.REDUCE_GLARE
    DocumentIqaCheck.CORRECT_DOCUMENT -> UserAction.Document.WRONG_DOCUMENT
    DocumentIqaCheck.EXTRACTION_CONFIDENCE -> UserAction.Document.MRZ_NOT_FOUND
}

/** The analyser's checks that make up this image check; all of them must pass. */
private fun DocumentIqaCheck.documentChecks(): List<DocumentCheck> = when (this) {
    // A check that was not measured in a frame counts as passed: FOUR_CORNER_CONFIDENCE fails only
    // when its check is in neither the passed nor the skipped list.
    DocumentIqaCheck.FOUR_CORNER_CONFIDENCE -> listOf(DocumentCheck.IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE)
    DocumentIqaCheck.CLOSE_ENOUGH -> listOf(DocumentCheck.IS_WITHIN_MIN_HORIZONTAL_FILL)
    DocumentIqaCheck.NOT_TOO_BRIGHT -> listOf(DocumentCheck.IS_WITHIN_MAX_BRIGHTNESS)
    DocumentIqaCheck.NOT_TOO_DARK -> listOf(DocumentCheck.IS_WITHIN_MIN_BRIGHTNESS)
    // Both checks must pass or be skipped. Skew passed with rotation skipped keeps GOOD_ANGLE;
    // rotation in neither list fails it.
    DocumentIqaCheck.GOOD_ANGLE -> listOf(DocumentCheck.IS_WITHIN_MAX_SKEW_ANGLE, DocumentCheck.IS_WITHIN_MAX_ROTATION_ANGLE)
    DocumentIqaCheck.SHARP_ENOUGH -> listOf(DocumentCheck.IS_WITHIN_MIN_SHARPNESS)
    DocumentIqaCheck.WITHIN_BOUNDS -> listOf(DocumentCheck.IS_WITHIN_MIN_PADDING)
    DocumentIqaCheck.GOOD_CONTRAST -> listOf(DocumentCheck.IS_WITHIN_MIN_CONTRAST)
    DocumentIqaCheck.PLAIN_BACKGROUND -> listOf(DocumentCheck.IS_WITHIN_MAX_BUSY_BACKGROUND)
    DocumentIqaCheck.NO_GLARE -> listOf(DocumentCheck.IS_WITHIN_MAX_GLARE)
    DocumentIqaCheck.CORRECT_DOCUMENT -> listOf(DocumentCheck.IS_CORRECT_DOCUMENT)
    DocumentIqaCheck.EXTRACTION_CONFIDENCE -> listOf(DocumentCheck.IS_WITHIN_MIN_EXTRACTION_CONFIDENCE)
}

/**
 * The checks of this list that failed, in list order: a check fails when one of its analyser checks
 * neither passed nor was skipped (a skipped check was not measured in this frame).
 */
internal fun List<DocumentIqaCheck>.failedChecks(
    passedDocumentChecks: List<DocumentCheck>,
    skippedDocumentChecks: List<DocumentCheck>,
): List<DocumentIqaCheck> = filter { check ->
    check.documentChecks().any { it !in passedDocumentChecks && it !in skippedDocumentChecks }
}
