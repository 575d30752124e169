package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * What a payload step of a capture request holds.
 */
public enum k2 implements Internal.EnumLite {
    UNKNOWN(0),
    IMAGE(1),
    DATA(2);

    private final int number;

    k2(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
