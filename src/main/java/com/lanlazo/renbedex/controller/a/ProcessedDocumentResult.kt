package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.DocumentExtraction
import com.lanlazo.renbedex.core.UserAction

/**
 * The result of processing one frame with [DocumentAnalysisController]: the hint, whether the
 * photo can be taken now, the failed checks as warnings, the document's corners in the frame and
 * what was read off it.
 */
internal class ProcessedDocumentResult(
    userAction: UserAction,
    val readyToCapture: Boolean,
    val warnings: List<UserAction>,
    val fourCorners: Array<IntArray>,
    val extraction: DocumentExtraction?,
    val licenseExpired: Boolean,
) : AnalysisResult(userAction)
