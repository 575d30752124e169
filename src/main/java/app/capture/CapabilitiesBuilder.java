/*
 * Builder for a Capabilities message, starting from the shared default instance; setFlag returns
 * this so calls can chain.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class CapabilitiesBuilder extends
        GeneratedMessageLite.Builder implements
        MessageLiteOrBuilder {
    public CapabilitiesBuilder() {
        super(Capabilities.getDefaultInstance());
    }

    public final CapabilitiesBuilder setFlag(boolean value) {
        // Gives the builder its own copy first, so the default instance is never written to.
        copyOnWrite();
        Capabilities.setFlag((Capabilities) instance, value);
        return this;
    }
}
