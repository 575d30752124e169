package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * An acknowledgement with no content, as the capture service answers a request.
 */
public final class BalancesCallbackMessage extends
        GeneratedMessageLite<
                BalancesCallbackMessage, BalanceCallback> implements
        MessageLiteOrBuilder {
    private static final BalancesCallbackMessage DEFAULT_INSTANCE;

    static {
        BalancesCallbackMessage message = new BalancesCallbackMessage();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(BalancesCallbackMessage.class, message);
    }


    public static BalancesCallbackMessage a() {
        return DEFAULT_INSTANCE;
    }

    public static BalanceCallback newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new BalancesCallbackMessage();
            case NEW_BUILDER:
                return new BalanceCallback();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0000",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<BalancesCallbackMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (BalancesCallbackMessage.class) {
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

    private static volatile Parser<BalancesCallbackMessage> PARSER;
}
