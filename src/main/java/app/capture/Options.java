package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * The options a capture request was made with: whether it is the small kind and the JPEG quality
 * of its images.
 */
public final class Options extends
        GeneratedMessageLite<
                Options, OptionsBuilder> implements
        MessageLiteOrBuilder {
    public static final int SMALL_FIELD_NUMBER = 1;
    public static final int JPEG_QUALITY_FIELD_NUMBER = 2;
    private static final Options DEFAULT_INSTANCE;

    static {
        Options message = new Options();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(Options.class, message);
    }

    private boolean small_;
    private int jpegQuality_;

    public static Options getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static OptionsBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setSmall(Options message, boolean value) {
        message.small_ = value;
    }

    public static void setJpegQuality(Options message, int value) {
        message.jpegQuality_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Options();
            case NEW_BUILDER:
                return new OptionsBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"small_", "jpegQuality_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0007\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Options> parser = PARSER;
                if (parser == null) {
                    synchronized (Options.class) {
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

    private static volatile Parser<Options> PARSER;
}
