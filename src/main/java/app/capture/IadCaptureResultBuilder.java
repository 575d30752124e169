/*
 * Builds the capture details that NativeEncoder puts into the photo description: the photo frame's
 * timestamp, the preview count and the region count. Each setter writes through the message's
 * static setter and returns the builder, so the calls chain before build.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each setter copies on write, so details built earlier keep their values.
 */
public final class IadCaptureResultBuilder extends
        GeneratedMessageLite.Builder<IadCaptureResult, IadCaptureResultBuilder>
        implements
        MessageLiteOrBuilder {
    public IadCaptureResultBuilder() {
        // Starts from the shared default instance; copyOnWrite in the first setter swaps in a
        // private copy before anything is written.
        super(IadCaptureResult.getDefaultInstance());
    }

    public final IadCaptureResultBuilder setPhotoTimestamp(long value) {
        copyOnWrite();
        IadCaptureResult.setPhotoTimestamp((IadCaptureResult) instance, value);
        return this;
    }

    public final IadCaptureResultBuilder setPreviewCount(int value) {
        copyOnWrite();
        IadCaptureResult.setPreviewCount((IadCaptureResult) instance, value);
        return this;
    }

    public final IadCaptureResultBuilder setRegionCount(int value) {
        copyOnWrite();
        IadCaptureResult.setRegionCount((IadCaptureResult) instance, value);
        return this;
    }
}
