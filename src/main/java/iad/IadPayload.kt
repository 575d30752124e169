package iad

import app.capture.EncodedPhoto

/**
 * The liveness record made for a photo.
 */
sealed class IadPayload {
    class Captured(val capture: EncodedPhoto) : IadPayload()
}
