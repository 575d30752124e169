package app.capture

/**
 * How an image of the capture request is cut from its frame: the whole frame, or the middle of it
 * where the face is framed, scaled to the step's size.
 */
enum class ImageCaptureModel {
    Fullscreen,
    FaceOnly,
}
