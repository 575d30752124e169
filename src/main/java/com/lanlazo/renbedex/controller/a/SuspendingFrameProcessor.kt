package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.Frame

/**
 * Analyses the frames of a capture one after the other.
 */
internal interface SuspendingFrameProcessor {

    /** Ends the analysis and gives back what the analyser holds. */
    fun reset()

    suspend fun processFrame(frame: Frame): AnalysisResult
}
