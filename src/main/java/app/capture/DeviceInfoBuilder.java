/*
 * Builder for DeviceInfo messages, starting from the default instance; each setter copies before
 * writing and returns this for chaining.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.Objects;

public final class DeviceInfoBuilder extends
        GeneratedMessageLite.Builder implements
        MessageLiteOrBuilder {
    public DeviceInfoBuilder() {
        super(DeviceInfo.getDefaultInstance());
    }

    /**
     * Takes no argument: the name is always the literal "Android".
     */
    public final DeviceInfoBuilder setPlatformAndroid() {
        copyOnWrite();
        DeviceInfo.setName((DeviceInfo) instance, "Android");
        return this;
    }

    public final DeviceInfoBuilder setVersion(String value) {
        copyOnWrite();
        // A null version throws after the copy, leaving the fields unchanged.
        Objects.requireNonNull(value);
        DeviceInfo.setVersion((DeviceInfo) instance, value);
        return this;
    }
}
