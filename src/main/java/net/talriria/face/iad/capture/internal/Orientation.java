package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * Orientation of the device while the photo was taken, as sent in the capture request.
 */
public enum Orientation implements Internal.EnumLite {
    UNSPECIFIED(0),
    PORTRAIT(1),
    LANDSCAPE(2);

    private final int number;

    Orientation(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
