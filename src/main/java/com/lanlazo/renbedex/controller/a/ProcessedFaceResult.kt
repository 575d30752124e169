package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * The result of processing one [Frame] using [FaceAnalysisController].
 */
internal class ProcessedFaceResult constructor(
    userAction: UserAction,
    val faceIqasResult: RenbeDexFaceAnalyzer.Result.Processed.FaceIqasResult?,
    val warnings: List<UserAction>,
    val faceBoundingBox: Array<IntArray>,
    val licenseExpired: Boolean
) : AnalysisResult(userAction)
