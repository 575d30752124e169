package net.talriria.face.iad.capture.internal;

/**
 * A check of the capture environment failed; the message says which.
 */
public class CaptureException extends q3 {
    public CaptureException(String message) {
        super(message);
    }
}
