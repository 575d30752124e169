package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Details of a capture: when the photo's frame was taken and how many preview steps and regions
 * went with it.
 */
public final class IadCaptureResult extends
        GeneratedMessageLite<
                IadCaptureResult, IadCaptureResultBuilder> implements
        MessageLiteOrBuilder {
    public static final int PHOTO_TIMESTAMP_FIELD_NUMBER = 1;
    public static final int PREVIEW_COUNT_FIELD_NUMBER = 2;
    public static final int REGION_COUNT_FIELD_NUMBER = 3;
    private static final IadCaptureResult DEFAULT_INSTANCE;

    static {
        IadCaptureResult message = new IadCaptureResult();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(IadCaptureResult.class, message);
    }

    private long photoTimestamp_;
    private int previewCount_;
    private int regionCount_;

    public static IadCaptureResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static IadCaptureResultBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setPhotoTimestamp(IadCaptureResult message, long value) {
        message.photoTimestamp_ = value;
    }

    public static void setPreviewCount(IadCaptureResult message, int value) {
        message.previewCount_ = value;
    }

    public static void setRegionCount(IadCaptureResult message, int value) {
        message.regionCount_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new IadCaptureResult();
            case NEW_BUILDER:
                return new IadCaptureResultBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"photoTimestamp_", "previewCount_", "regionCount_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0002\u0002\u0004\u0003\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<IadCaptureResult> parser = PARSER;
                if (parser == null) {
                    synchronized (IadCaptureResult.class) {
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

    private static volatile Parser<IadCaptureResult> PARSER;
}
