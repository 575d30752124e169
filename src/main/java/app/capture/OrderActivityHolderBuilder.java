/*
 * Builds the size limits of a capture request. NativeEncoder sets both from the width and height
 * of the largest image it sends, so the pair always describes one image.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each setter copies on write, so limits built earlier keep their values.
 */
public final class OrderActivityHolderBuilder extends
        GeneratedMessageLite.Builder<OrderActivityHolder, OrderActivityHolderBuilder>
        implements
        MessageLiteOrBuilder {
    public OrderActivityHolderBuilder() {
        // Begins from the shared default limits. Both fields stay zero until their setter runs.
        super(OrderActivityHolder.getDefaultInstance());
    }

    public final OrderActivityHolderBuilder setMaxWidth(int value) {
        // Must come before the write below: it gives this builder its own instance to change.
        copyOnWrite();
        OrderActivityHolder.setMaxWidth((OrderActivityHolder) instance, value);
        return this;
    }

    public final OrderActivityHolderBuilder setMaxHeight(int value) {
        copyOnWrite();
        OrderActivityHolder.setMaxHeight((OrderActivityHolder) instance, value);
        return this;
    }
}
