/*
 * Protobuf lite builder for Size2, starting from its default instance. setWidth and setHeight each
 * copy on write, assign through Size2's static setters and return this, so for example
 * newBuilder().setWidth(640).setHeight(480).build() yields a 640 by 480 size.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class SizeBuilder extends
        GeneratedMessageLite.Builder<Size2, SizeBuilder>
        implements
        MessageLiteOrBuilder {
    public SizeBuilder() {
        super(Size2.getDefaultInstance());
    }

    public final SizeBuilder setHeight(int value) {
        copyOnWrite();
        Size2.setHeight((Size2) instance, value);
        return this;
    }

    public final SizeBuilder setWidth(int value) {
        copyOnWrite();
        Size2.setWidth((Size2) instance, value);
        return this;
    }

}
