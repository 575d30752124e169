package app.capture

import net.talriria.face.iad.capture.internal.l3_2

/**
 * After a frame: whether enough frames are queued for the photo.
 */
class CaptureState(val readyToCapture: l3_2) : AbstractGroup()
