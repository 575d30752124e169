package com.connection.connect;

/**
 * An application message (a FIX request with a message type and id). Replies carry its message
 * id in their request id field; getTimestamp() is the reply timeout in ms, -1 for none.
 */
public interface ConnectionMessage extends Message {

    String getHeader();

    String getMessageId();

    long getTimestamp();

    boolean isHighPriority();

    boolean hasDebugTag();

    boolean isBinary();

    boolean isFixMessage();

    void setVerbose(boolean verbose);

    /** Turns the message text into the form written to the log. */
    String format(String message);

    /** Application messages are user requests and travel wrapped in secure mode. */
    @Override
    default boolean isWrappedRequest() {
        return true;
    }

    /** Time mark of the message: its timestamp. */
    default long getMarker() {
        return getTimestamp();
    }

    /** Text of the message as written to the log. */
    default String getText() {
        return format(getMessage());
    }
}
