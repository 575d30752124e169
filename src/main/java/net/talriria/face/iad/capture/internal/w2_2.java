package net.talriria.face.iad.capture.internal;

/**
 * The capture session is closed.
 */
public final class w2_2 extends Exception {
    public w2_2() {
        super("The capture session is closed");
    }
}
