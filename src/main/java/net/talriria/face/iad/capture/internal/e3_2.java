package net.talriria.face.iad.capture.internal;

/**
 * No queued frame has the photo's timestamp.
 */
public final class e3_2 extends Exception {
    public e3_2() {
        super("No queued frame has the photo's timestamp");
    }
}
