package com.lanlazo.renbedex.controller.a

/**
 * Statuses carried by failed IadCaptureResult values from analyzeInput's input checks and core
 * status mapping.
 */
internal sealed class IadCaptureStatus {
    object Ready : IadCaptureStatus()
    object Pending: IadCaptureStatus()
    object EmptyInput: IadCaptureStatus()
    object Unavailable : IadCaptureStatus()
    object Invalid : IadCaptureStatus()
}
