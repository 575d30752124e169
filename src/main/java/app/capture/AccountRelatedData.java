package app.capture;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * A region cut from a camera frame of a capture request: the image, when the frame was taken and
 * the region's size.
 */
public final class AccountRelatedData extends
        GeneratedMessageLite<
                AccountRelatedData, FrameBuilder> implements
        MessageLiteOrBuilder {
    public static final int IMAGE_FIELD_NUMBER = 1;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public static final int SIZE_FIELD_NUMBER = 3;
    private static final AccountRelatedData DEFAULT_INSTANCE;

    static {
        AccountRelatedData message = new AccountRelatedData();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(AccountRelatedData.class, message);
    }

    private ByteString image_ = ByteString.EMPTY;
    private long timestamp_;
    private Size2 size_;

    public static AccountRelatedData a() {
        return DEFAULT_INSTANCE;
    }

    public static FrameBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setImage(AccountRelatedData message, ByteString value) {
        message.image_ = value;
    }

    public static void setTimestamp(AccountRelatedData message, long value) {
        message.timestamp_ = value;
    }

    public static void setSize(AccountRelatedData message, Size2 value) {
        message.size_ = value;
    }

    /** A region record to fill with the setters before it is shared. */
    public static AccountRelatedData create() {
        return new AccountRelatedData();
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new AccountRelatedData();
            case NEW_BUILDER:
                return new FrameBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"image_", "timestamp_", "size_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\n\u0002\u0002\u0003\t",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<AccountRelatedData> parser = PARSER;
                if (parser == null) {
                    synchronized (AccountRelatedData.class) {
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

    private static volatile Parser<AccountRelatedData> PARSER;
}
