package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * What a capture request carries besides its images: whether regions cut from the frame at full
 * resolution came with it.
 */
public final class Capabilities extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int FLAG_FIELD_NUMBER = 1;
    private static final Capabilities DEFAULT_INSTANCE;

    static {
        Capabilities message = new Capabilities();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(Capabilities.class, message);
    }

    private boolean flag_;

    public static Capabilities getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static CapabilitiesBuilder newBuilder() {
        return (CapabilitiesBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setFlag(Capabilities message, boolean value) {
        message.flag_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Capabilities();
            case NEW_BUILDER:
                return new CapabilitiesBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"flag_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0007",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Capabilities> parser = PARSER;
                if (parser == null) {
                    synchronized (Capabilities.class) {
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

    private static volatile Parser<Capabilities> PARSER;
}
