package net.talriria.face.iad.capture.internal;

/**
 * JPEG quality level of the images in a capture request.
 */
public enum Level {
    Normal(90),
    Low(70),
    High(100);

    public final int jpegQuality;

    Level(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }
}
