package iad

import net.talriria.renbedex.iad.PayloadSize

/**
 * How the liveness record of a face capture is made: how much it carries.
 */
class IadConfig private constructor(val payloadSize: PayloadSize) {
    companion object {
        fun create(payloadSize: PayloadSize): IadConfig = IadConfig(payloadSize)
    }
}
