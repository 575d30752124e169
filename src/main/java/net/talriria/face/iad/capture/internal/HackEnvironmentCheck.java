/*
 * Capture exception whose fixed message reports hack environment variables found.
 */
package net.talriria.face.iad.capture.internal;

public final class HackEnvironmentCheck extends CaptureException {
    public HackEnvironmentCheck() {
        super("We found the hack environment variables");
    }
}
