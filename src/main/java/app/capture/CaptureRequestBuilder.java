/*
 * Builds a CaptureRequest field by field. Each setter first calls copyOnWrite, so writes land in
 * the builder's own message and not the shared default, then passes the value to a static setter
 * or adder on CaptureRequest. The ByteString and message setters reject null with requireNonNull;
 * setSessionId, setTimestamp and the list adders have no such check. The two enum setters store
 * the enum's getNumber value rather than the enum itself.
 */
package app.capture;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import net.talriria.face.iad.capture.internal.u0_2;
import net.talriria.face.iad.capture.internal.v0;

import java.util.ArrayList;
import java.util.Objects;

public final class CaptureRequestBuilder
        extends GeneratedMessageLite.Builder
        implements MessageLiteOrBuilder {
    public CaptureRequestBuilder() {
        super(CaptureRequest.getDefaultInstance());
    }

    public final void setPhotoType() {
        v0 value = v0.PHOTO;
        copyOnWrite();
        // Stores the number of PHOTO, as setAndroidPlatform does for ANDROID.
        CaptureRequest.setType((CaptureRequest) instance, value.getNumber());
    }

    public final void setImage(ByteString value) {
        copyOnWrite();
        // A null value throws here, after the copy but before any field changes.
        Objects.requireNonNull(value);
        CaptureRequest.setImage((CaptureRequest) instance, value);
    }

    public final void setCapabilities(Capabilities value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        CaptureRequest.setCapabilities((CaptureRequest) instance, value);
    }

    public final void setCameraInfo(TypeQuality value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        CaptureRequest.setCameraInfo((CaptureRequest) instance, value);
    }

    public final void setImageInfo(ImageInfo value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        CaptureRequest.setImageInfo((CaptureRequest) instance, value);
    }

    /**
     * A primitive value, so no null check is needed.
     */
    public final void setTimestamp(long value) {
        copyOnWrite();
        CaptureRequest.setTimestamp((CaptureRequest) instance, value);
    }

    public final void setPayload(ByteString value) {
        copyOnWrite();
        Objects.requireNonNull(value);
        CaptureRequest.setPayload((CaptureRequest) instance, value);
    }

    public final void setSessionId(String value) {
        copyOnWrite();
        // No null check here, unlike the other object setters.
        CaptureRequest.setSessionId((CaptureRequest) instance, value);
    }

    public final void addAllSteps(ArrayList values) {
        copyOnWrite();
        ((CaptureRequest) instance).addAllSteps(values);
    }

    public final void addAllFrames(ArrayList values) {
        copyOnWrite();
        ((CaptureRequest) instance).addAllFrames(values);
    }

    public final void setAndroidPlatform() {
        u0_2 value = u0_2.ANDROID;
        copyOnWrite();
        CaptureRequest.setPlatform((CaptureRequest) instance, value.getNumber());
    }
}
