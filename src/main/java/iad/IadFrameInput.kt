package iad

import android.graphics.YuvImage

/**
 * A camera frame for the liveness record: its NV21 image, when it was taken (camera clock) and how
 * far it must be turned to be upright.
 */
class IadFrameInput(val image: YuvImage, val timestamp: Long, val rotationDegrees: Int)
