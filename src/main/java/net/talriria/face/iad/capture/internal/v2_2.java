package net.talriria.face.iad.capture.internal;

/**
 * Not enough frames are queued for a capture yet.
 */
public final class v2_2 extends Exception {
    public v2_2() {
        super("Not enough frames are queued for a capture yet");
    }
}
