package net.talriria.face.iad.capture.internal;

/**
 * An image could not be processed.
 */
public final class b0_2 extends Exception {
    public b0_2() {
        super("An image could not be processed");
    }
}
