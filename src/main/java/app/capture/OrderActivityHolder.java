package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * The size limits of the images of a capture request.
 */
public final class OrderActivityHolder extends
        GeneratedMessageLite<
                OrderActivityHolder, OrderActivityHolderBuilder> implements
        MessageLiteOrBuilder {
    public static final int MAX_WIDTH_FIELD_NUMBER = 1;
    public static final int MAX_HEIGHT_FIELD_NUMBER = 2;
    private static final OrderActivityHolder DEFAULT_INSTANCE;

    static {
        OrderActivityHolder message = new OrderActivityHolder();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(OrderActivityHolder.class, message);
    }

    private int maxWidth_;
    private int maxHeight_;

    public static OrderActivityHolder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static OrderActivityHolderBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setMaxWidth(OrderActivityHolder message, int value) {
        message.maxWidth_ = value;
    }

    public static void setMaxHeight(OrderActivityHolder message, int value) {
        message.maxHeight_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new OrderActivityHolder();
            case NEW_BUILDER:
                return new OrderActivityHolderBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"maxWidth_", "maxHeight_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<OrderActivityHolder> parser = PARSER;
                if (parser == null) {
                    synchronized (OrderActivityHolder.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(
                                    DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static volatile Parser<OrderActivityHolder> PARSER;
}
