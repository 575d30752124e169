package iad

import net.talriria.renbedex.iad.ReadyToCapture

/**
 * The liveness record after a frame.
 */
sealed class IadFrameState {
    /** Whether enough frames were seen for the photo. */
    class Ready(val readyToCapture: ReadyToCapture) : IadFrameState()
}
