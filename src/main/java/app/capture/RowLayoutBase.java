package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Builder of AppVersion; it declares no setters of its own.
 */
public final class RowLayoutBase extends
        GeneratedMessageLite.Builder implements
        MessageLiteOrBuilder {
    public RowLayoutBase() {
        super(AppVersion.getDefaultInstance());
    }
}
