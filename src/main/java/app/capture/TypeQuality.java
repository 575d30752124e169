package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class TypeQuality extends
        GeneratedMessageLite<
                TypeQuality, ActivityBase> implements
        MessageLiteOrBuilder {
    public static final int TYPE_FIELD_NUMBER = 1;
    public static final int QUALITY_FIELD_NUMBER = 2;
    private static final TypeQuality DEFAULT_INSTANCE;

    static {
        TypeQuality typeQuality = new TypeQuality();
        DEFAULT_INSTANCE = typeQuality;
        GeneratedMessageLite.registerDefaultInstance(TypeQuality.class, typeQuality);
    }

    private int type_;
    private int quality_;

    public static TypeQuality getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ActivityBase newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setQuality(TypeQuality typeQuality, int i) {
        typeQuality.quality_ = i;
    }

    public static void setType(TypeQuality typeQuality, int i) {
        typeQuality.type_ = i;
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new TypeQuality();
            case NEW_BUILDER:
                return new ActivityBase();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"type_", "quality_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\f\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<TypeQuality> parser = PARSER;
                if (parser == null) {
                    synchronized (TypeQuality.class) {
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

    private static volatile Parser<TypeQuality> PARSER;
}
