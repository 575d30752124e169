package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * How the photo of a capture request was taken: automatically, by the user, or the capture was
 * cancelled.
 */
public enum CaptureMode implements Internal.EnumLite {
    AUTO(0),
    MANUAL(1),
    CANCEL(2);

    private final int number;

    CaptureMode(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
