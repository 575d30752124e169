package com.lanlazo.renbedex.controller.a

/**
 * The liveness record made for a captured photo, or why there is none.
 */
internal sealed class IadCaptureResult {
    class SuccessResult(val bytes: ByteArray) : IadCaptureResult()

    class FailureResult(val status: IadCaptureStatus) : IadCaptureResult()
}
