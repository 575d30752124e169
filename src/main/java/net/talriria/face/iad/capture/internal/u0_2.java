package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * Platform of the device that made a capture request.
 */
public enum u0_2 implements Internal.EnumLite {
    UNKNOWN(0),
    ANDROID(1);

    private final int number;

    u0_2(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
