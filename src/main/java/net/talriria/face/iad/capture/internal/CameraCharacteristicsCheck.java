/*
 * Capture exception whose fixed message says camera characteristics are unavailable.
 */
package net.talriria.face.iad.capture.internal;

public final class CameraCharacteristicsCheck extends CaptureException {
    public CameraCharacteristicsCheck() {
        super("Camera characteristics unavailable");
    }
}
