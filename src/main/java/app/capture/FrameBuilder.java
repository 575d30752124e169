/*
 * Protobuf lite builder for AccountRelatedData, starting from the message that
 * AccountRelatedData.a() returns; it adds no setters of its own.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class FrameBuilder extends
        GeneratedMessageLite.Builder<AccountRelatedData, FrameBuilder>
        implements
        MessageLiteOrBuilder {
    public FrameBuilder() {
        super(AccountRelatedData.a());
    }
}
