/*
 * Protobuf lite builder for ImageInfo, starting from ImageInfo.i(). Each setter calls copyOnWrite,
 * then writes one value through a static ImageInfo helper and returns this so calls chain.
 * Message-valued setters reject null before writing, while the int setters take any value
 * unchecked.
 */
package app.capture;

import java.util.Objects;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import net.talriria.face.iad.capture.internal.CaptureMode;

public final class ResultBuilder extends
        GeneratedMessageLite.Builder<ImageInfo, ResultBuilder>
        implements
        MessageLiteOrBuilder {
    public ResultBuilder() {
        super(ImageInfo.i());
    }

    public final ResultBuilder setCode(int value) {
        copyOnWrite();
        ImageInfo.c((ImageInfo) instance, value);
        return this;
    }

    public final ResultBuilder setSettings(DeviceInfo value) {
        copyOnWrite();
        // The null check follows copyOnWrite, so a null value throws after the copy but before any
        // field is written.
        Objects.requireNonNull(value);
        ImageInfo.d((ImageInfo) instance, value);
        return this;
    }

    /**
     * Unlike the other setters it returns nothing, so it ends a call chain.
     */
    public final void setPlacement(OrientationBuilder builderForValue) {
        copyOnWrite();
        // Builds the given OrientationBuilder's current state into a message; a null
        // builderForValue throws NullPointerException here.
        ImageInfo.e((ImageInfo) instance, builderForValue.build());
    }

    public final ResultBuilder setDetails(IadCaptureResult value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        ImageInfo.g((ImageInfo) instance, value);
        return this;
    }

    public final ResultBuilder setLimits(OrderActivityHolder value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        ImageInfo.b((ImageInfo) instance, value);
        return this;
    }

    public final ResultBuilder setFlags(int value) {
        copyOnWrite();
        ImageInfo.h((ImageInfo) instance, value);
        return this;
    }

    public final ResultBuilder setModeCancel(CaptureMode mode) {
        copyOnWrite();
        // Stores the enum's wire number, not the enum itself; a null mode throws
        // NullPointerException at getNumber().
        ImageInfo.a((ImageInfo) instance, mode.getNumber());
        return this;
    }

    public final ResultBuilder setOptions(Options value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        ImageInfo.f((ImageInfo) instance, value);
        return this;
    }
}
