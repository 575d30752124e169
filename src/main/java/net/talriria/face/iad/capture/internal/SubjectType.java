package net.talriria.face.iad.capture.internal;

import com.google.protobuf.Internal;

/**
 * What the photo of a capture request shows.
 */
public enum SubjectType implements Internal.EnumLite {
    Face(0),
    Document(1);

    private final int number;

    SubjectType(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
