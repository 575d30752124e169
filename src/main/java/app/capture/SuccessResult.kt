package app.capture

/**
 * A step of the capture session went through, with what it produced.
 */
class SuccessResult(val value: AbstractGroup) : AbstractConfig()
