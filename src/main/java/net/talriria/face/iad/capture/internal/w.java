package net.talriria.face.iad.capture.internal;

/**
 * A frame's image was already released.
 */
public final class w extends Exception {
    public w() {
        super("A frame's image was already released");
    }
}
