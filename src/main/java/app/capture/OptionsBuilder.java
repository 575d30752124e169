/*
 * Builds the options NativeEncoder records in the photo description: whether the payload is the
 * small kind and the level's JPEG quality.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each setter copies on write, so options built earlier keep their values.
 */
public final class OptionsBuilder extends
        GeneratedMessageLite.Builder<Options, OptionsBuilder>
        implements
        MessageLiteOrBuilder {
    public OptionsBuilder() {
        // Begins from the shared default options. The first setter's copyOnWrite copies it before
        // writing.
        super(Options.getDefaultInstance());
    }

    public final OptionsBuilder setSmall(boolean value) {
        copyOnWrite();
        Options.setSmall((Options) instance, value);
        return this;
    }

    public final OptionsBuilder setJpegQuality(int value) {
        copyOnWrite();
        Options.setJpegQuality((Options) instance, value);
        return this;
    }
}
