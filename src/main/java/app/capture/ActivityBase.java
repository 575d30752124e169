/*
 * Builds TypeQuality records, the camera information of a capture request. Each setter writes
 * through TypeQuality's static setters into the builder's own instance and returns the builder, so
 * calls chain.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each setter copies on write, so camera infos built earlier keep their values.
 */
public final class ActivityBase extends
        GeneratedMessageLite.Builder<TypeQuality, ActivityBase>
        implements
        MessageLiteOrBuilder {
    public ActivityBase() {
        // Starts from the shared default instance, so copyOnWrite must precede any write.
        super(TypeQuality.getDefaultInstance());
    }

    public final ActivityBase setType(int value) {
        copyOnWrite();
        TypeQuality.setType((TypeQuality) instance, value);
        return this;
    }

    public final ActivityBase setQuality(int value) {
        copyOnWrite();
        TypeQuality.setQuality((TypeQuality) instance, value);
        return this;
    }
}
