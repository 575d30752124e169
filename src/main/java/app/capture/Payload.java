package app.capture;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * One step of a capture request: its kind (a k2 number), the image, a label and extra data.
 */
public final class Payload extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int TYPE_FIELD_NUMBER = 1;
    public static final int IMAGE_FIELD_NUMBER = 2;
    public static final int LABEL_FIELD_NUMBER = 3;
    public static final int DATA_FIELD_NUMBER = 4;
    private static final Payload DEFAULT_INSTANCE;

    static {
        Payload message = new Payload();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(Payload.class, message);
    }

    private int type_;
    private ByteString image_ = ByteString.EMPTY;
    private String label_ = "";
    private ByteString data_ = ByteString.EMPTY;

    public static Payload getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PayloadBuilder newBuilder() {
        return (PayloadBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setType(Payload message, int value) {
        message.type_ = value;
    }

    public static void setImage(Payload message, ByteString value) {
        message.image_ = value;
    }

    public static void setLabel(Payload message, String value) {
        message.label_ = value;
    }

    public static void setData(Payload message, ByteString value) {
        message.data_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Payload();
            case NEW_BUILDER:
                return new PayloadBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"type_", "image_", "label_", "data_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\f\u0002\n\u0003\u0208\u0004\n",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Payload> parser = PARSER;
                if (parser == null) {
                    synchronized (Payload.class) {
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

    private static volatile Parser<Payload> PARSER;
}
