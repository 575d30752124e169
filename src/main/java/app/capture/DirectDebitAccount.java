package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Orientation of the device and rotation of the photo of a capture request.
 */
public final class DirectDebitAccount extends
        GeneratedMessageLite<
                DirectDebitAccount, OrientationBuilder> implements
        MessageLiteOrBuilder {
    public static final int ORIENTATION_FIELD_NUMBER = 1;
    public static final int ROTATION_FIELD_NUMBER = 2;
    private static final DirectDebitAccount DEFAULT_INSTANCE;

    static {
        DirectDebitAccount message = new DirectDebitAccount();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(DirectDebitAccount.class, message);
    }

    private int orientation_;
    private int rotation_;

    public static DirectDebitAccount c() {
        return DEFAULT_INSTANCE;
    }

    public static OrientationBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    /** Sets the rotation of the photo in degrees. */
    public static void a(DirectDebitAccount message, int value) {
        message.rotation_ = value;
    }

    /** Sets the orientation (an Orientation number). */
    public static void b(DirectDebitAccount message, int value) {
        message.orientation_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new DirectDebitAccount();
            case NEW_BUILDER:
                return new OrientationBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"orientation_", "rotation_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\f\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DirectDebitAccount> parser = PARSER;
                if (parser == null) {
                    synchronized (DirectDebitAccount.class) {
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

    private static volatile Parser<DirectDebitAccount> PARSER;
}
