package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class Size2 extends
        GeneratedMessageLite<
                Size2, SizeBuilder> implements
        MessageLiteOrBuilder {
    public static final int WIDTH_FIELD_NUMBER = 1;
    public static final int HEIGHT_FIELD_NUMBER = 2;
    private static final Size2 DEFAULT_INSTANCE;

    static {
        Size2 size2 = new Size2();
        DEFAULT_INSTANCE = size2;
        GeneratedMessageLite.registerDefaultInstance(Size2.class, size2);
    }

    private int width_;
    private int height_;

    public static Size2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static SizeBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setHeight(Size2 size2, int i) {
        size2.height_ = i;
    }

    public static void setWidth(Size2 size2, int i) {
        size2.width_ = i;
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Size2();
            case NEW_BUILDER:
                return new SizeBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"width_", "height_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Size2> parser = PARSER;
                if (parser == null) {
                    synchronized (Size2.class) {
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

    private static volatile Parser<Size2> PARSER;
}
