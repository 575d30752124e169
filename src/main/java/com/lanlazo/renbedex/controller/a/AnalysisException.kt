/*
 * Wraps a CaptureError in an unchecked exception so capture failures can propagate out of frame
 * submission.
 */
package com.lanlazo.renbedex.controller.a

internal class AnalysisException(
    val data: CaptureError
) : RuntimeException()
