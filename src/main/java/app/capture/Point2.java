package app.capture;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class Point2 extends
        GeneratedMessageLite<
                Point2, Point2Builder> implements
        MessageLiteOrBuilder {
    public static final int X_FIELD_NUMBER = 1;
    public static final int Y_FIELD_NUMBER = 2;
    private static final Point2 DEFAULT_INSTANCE;

    static {
        Point2 point2 = new Point2();
        DEFAULT_INSTANCE = point2;
        GeneratedMessageLite.registerDefaultInstance(Point2.class, point2);
    }

    private int x_;
    private int y_;

    public static Point2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Point2Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public final int getX() {
        return this.x_;
    }

    public static void setX(Point2 point2, int i) {
        point2.x_ = i;
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke, Object method, Object arg) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Point2();
            case NEW_BUILDER:
                return new Point2Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"x_", "y_"};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0004",
                        objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Point2> parser = PARSER;
                if (parser == null) {
                    synchronized (Point2.class) {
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

    public final int getY() {
        return this.y_;
    }

    public static void setY(Point2 point2, int i) {
        point2.y_ = i;
    }

    private static volatile Parser<Point2> PARSER;
}
