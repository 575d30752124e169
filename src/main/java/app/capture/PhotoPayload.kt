package app.capture

/**
 * After the photo: the capture request made for it.
 */
class PhotoPayload(val photo: EncodedPhoto) : AbstractGroup()
