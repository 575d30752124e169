/*
 * Closed set of capture failure kinds; IadCaptureSession maps each core error onto one of these
 * and throws it inside AnalysisException.
 */
package com.lanlazo.renbedex.controller.a

internal sealed class CaptureError {
    object NoFace : CaptureError()
    object Cancelled : CaptureError()
    object NoTimestamp : CaptureError()
    object InvalidImage : CaptureError()
    object SdkFailure : CaptureError()
    object LowLight : CaptureError()
    object Unknown : CaptureError()
}
