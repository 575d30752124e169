package app.capture;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.util.ArrayList;

/**
 * The liveness record of a face capture: the photo, the avatar image with the preview steps and
 * region frames cut from the camera frames, what the camera and device were, and when and how the
 * photo was taken.
 */
public final class CaptureRequest extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int TYPE_FIELD_NUMBER = 1;
    public static final int IMAGE_FIELD_NUMBER = 2;
    public static final int CAPABILITIES_FIELD_NUMBER = 3;
    public static final int CAMERA_INFO_FIELD_NUMBER = 4;
    public static final int IMAGE_INFO_FIELD_NUMBER = 5;
    public static final int TIMESTAMP_FIELD_NUMBER = 6;
    public static final int PAYLOAD_FIELD_NUMBER = 7;
    public static final int SESSION_ID_FIELD_NUMBER = 8;
    public static final int STEPS_FIELD_NUMBER = 9;
    public static final int FRAMES_FIELD_NUMBER = 10;
    public static final int PLATFORM_FIELD_NUMBER = 11;
    private static final CaptureRequest DEFAULT_INSTANCE;

    static {
        CaptureRequest message = new CaptureRequest();
        DEFAULT_INSTANCE = message;
        GeneratedMessageLite.registerDefaultInstance(CaptureRequest.class, message);
    }

    private int type_;
    private ByteString image_ = ByteString.EMPTY;
    private Capabilities capabilities_;
    private TypeQuality cameraInfo_;
    private ImageInfo imageInfo_;
    private long timestamp_;
    private ByteString payload_ = ByteString.EMPTY;
    private String sessionId_ = "";
    private Internal.ProtobufList<Payload> steps_ = emptyProtobufList();
    private Internal.ProtobufList<AccountRelatedData> frames_ = emptyProtobufList();
    private int platform_;

    public static CaptureRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static CaptureRequestBuilder newBuilder() {
        return (CaptureRequestBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setType(CaptureRequest message, int value) {
        message.type_ = value;
    }

    public static void setImage(CaptureRequest message, ByteString value) {
        message.image_ = value;
    }

    public static void setCapabilities(CaptureRequest message, Capabilities value) {
        message.capabilities_ = value;
    }

    public static void setCameraInfo(CaptureRequest message, TypeQuality value) {
        message.cameraInfo_ = value;
    }

    public static void setImageInfo(CaptureRequest message, ImageInfo value) {
        message.imageInfo_ = value;
    }

    public static void setTimestamp(CaptureRequest message, long value) {
        message.timestamp_ = value;
    }

    public static void setPayload(CaptureRequest message, ByteString value) {
        message.payload_ = value;
    }

    public static void setSessionId(CaptureRequest message, String value) {
        message.sessionId_ = value;
    }

    public static void setPlatform(CaptureRequest message, int value) {
        message.platform_ = value;
    }

    public final void addAllSteps(ArrayList values) {
        if (!steps_.isModifiable()) {
            steps_ = GeneratedMessageLite.mutableCopy(steps_);
        }
        AbstractMessageLite.addAll((Iterable<Payload>) values, steps_);
    }

    public final void addAllFrames(ArrayList values) {
        if (!frames_.isModifiable()) {
            frames_ = GeneratedMessageLite.mutableCopy(frames_);
        }
        AbstractMessageLite.addAll((Iterable<AccountRelatedData>) values, frames_);
    }


    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new CaptureRequest();
            case NEW_BUILDER:
                return new CaptureRequestBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"type_", "image_", "capabilities_", "cameraInfo_", "imageInfo_", "timestamp_", "payload_", "sessionId_", "steps_", Payload.class, "frames_", AccountRelatedData.class, "platform_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u000b\u0000\u0000\u0001\u000b\u000b\u0000\u0002\u0000\u0001\f\u0002\n\u0003\t\u0004\t\u0005\t\u0006\u0002\u0007\n\b\u0208\t\u001b\n\u001b\u000b\f",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CaptureRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (CaptureRequest.class) {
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

    private static volatile Parser<CaptureRequest> PARSER;
}
