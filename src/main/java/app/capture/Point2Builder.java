/*
 * Builds Point2 protobuf-lite messages by starting from the default instance; each setter writes
 * one coordinate into the builder's working message and returns the builder for chaining.
 */
package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Each setter copies on write, so points built earlier keep their coordinates.
 */
public final class Point2Builder extends
        GeneratedMessageLite.Builder<Point2, Point2Builder>
        implements
        MessageLiteOrBuilder {
    public Point2Builder() {
        super(Point2.getDefaultInstance());
    }

    public final Point2Builder setX(int value) {
        copyOnWrite();
        // copyOnWrite has just made the instance private to this builder, so this write cannot
        // reach a message built before.
        Point2.setX((Point2) instance, value);
        return this;
    }

    public final Point2Builder setY(int value) {
        copyOnWrite();
        Point2.setY((Point2) instance, value);
        return this;
    }
}
