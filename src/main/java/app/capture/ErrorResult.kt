package app.capture

/**
 * A step of the capture session failed, with the reason.
 */
class ErrorResult(val error: Outcome) : AbstractConfig()
