package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * How the photo of a capture request came about: its result code and flags, the device, the
 * orientation, the capture details, the size limits, how it was taken and with which options.
 */
public final class ImageInfo extends
        GeneratedMessageLite<
                ImageInfo, ResultBuilder> implements
        MessageLiteOrBuilder {
    public static final int CODE_FIELD_NUMBER = 1;
    public static final int SETTINGS_FIELD_NUMBER = 2;
    public static final int PLACEMENT_FIELD_NUMBER = 3;
    public static final int DETAILS_FIELD_NUMBER = 4;
    public static final int LIMITS_FIELD_NUMBER = 5;
    public static final int FLAGS_FIELD_NUMBER = 6;
    public static final int MODE_FIELD_NUMBER = 7;
    public static final int OPTIONS_FIELD_NUMBER = 8;
    private static final ImageInfo DEFAULT_INSTANCE;

    static {
        ImageInfo message = new ImageInfo();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(ImageInfo.class, message);
    }

    private int code_;
    private DeviceInfo settings_;
    private DirectDebitAccount placement_;
    private IadCaptureResult details_;
    private OrderActivityHolder limits_;
    private int flags_;
    private int mode_;
    private Options options_;

    public static ImageInfo i() {
        return DEFAULT_INSTANCE;
    }

    public static ResultBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    /** Sets the capture mode (a CaptureMode number). */
    public static void a(ImageInfo message, int value) {
        message.mode_ = value;
    }

    /** Sets the size limits. */
    public static void b(ImageInfo message, OrderActivityHolder value) {
        message.limits_ = value;
    }

    /** Sets the result code. */
    public static void c(ImageInfo message, int value) {
        message.code_ = value;
    }

    /** Sets the device. */
    public static void d(ImageInfo message, DeviceInfo value) {
        message.settings_ = value;
    }

    /** Sets the orientation. */
    public static void e(ImageInfo message, DirectDebitAccount value) {
        message.placement_ = value;
    }

    /** Sets the options. */
    public static void f(ImageInfo message, Options value) {
        message.options_ = value;
    }

    /** Sets the capture details. */
    public static void g(ImageInfo message, IadCaptureResult value) {
        message.details_ = value;
    }

    /** Sets the flags. */
    public static void h(ImageInfo message, int value) {
        message.flags_ = value;
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new ImageInfo();
            case NEW_BUILDER:
                return new ResultBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"code_", "settings_", "placement_", "details_", "limits_", "flags_", "mode_", "options_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u0004\u0002\t\u0003\t\u0004\t\u0005\t\u0006\u0004\u0007\f\b\t",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ImageInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ImageInfo.class) {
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

    private static volatile Parser<ImageInfo> PARSER;
}
