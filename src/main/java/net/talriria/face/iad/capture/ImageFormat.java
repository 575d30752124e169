package net.talriria.face.iad.capture;

/**
 * Layout of the bytes of an image handed to the capture code: NV21 camera frames (a full-size
 * luminance plane followed by interleaved V and U samples at half resolution) or JPEG photos.
 */
public enum ImageFormat {
    NV21,
    JPEG
}
