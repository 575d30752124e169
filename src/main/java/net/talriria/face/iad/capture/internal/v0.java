/*
 * Each constant holds a fixed wire number, and getNumber returns it, as protobuf's EnumLite
 * requires for serialising the value.
 */
package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * What a capture request carries.
 */
public enum v0 implements Internal.EnumLite {
    UNKNOWN(0),
    PHOTO(1);

    private final int number;

    v0(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
