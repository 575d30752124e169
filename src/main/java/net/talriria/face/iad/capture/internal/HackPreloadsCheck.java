/*
 * Capture exception whose fixed message reports hack preloads were found.
 */
package net.talriria.face.iad.capture.internal;

public final class HackPreloadsCheck extends CaptureException {
    public HackPreloadsCheck() {
        super("We found the hack preloads");
    }
}
