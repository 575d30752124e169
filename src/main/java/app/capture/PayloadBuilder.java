/*
 * Builder for a Payload message. Each setter calls copyOnWrite before writing, so the shared
 * default stays unchanged, and object values are checked for null first. The setters return
 * nothing, so calls don't chain.
 */
package app.capture;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.Objects;

public final class PayloadBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    public PayloadBuilder() {
        super(Payload.getDefaultInstance());
    }

    public final void setType() {
        copyOnWrite();
        // The type is always 1; no argument is taken.
        Payload.setType((Payload) instance, 1);
    }

    public final void setImage(ByteString value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        Payload.setImage((Payload) instance, value);
    }

    public final void setLabel(String value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        Payload.setLabel((Payload) instance, value);
    }

    public final void setData(ByteString value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        Payload.setData((Payload) instance, value);
    }
}
