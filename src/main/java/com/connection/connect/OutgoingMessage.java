package com.connection.connect;

/**
 * A session-level message (logon, test request, NS frames, envelopes) written by the sender
 * thread as it is.
 */
public interface OutgoingMessage extends Message {

    /** True when the text must not be logged as it is (see textFor). */
    boolean isSensitive();

    boolean isLogon();

    /**
     * Called by the sender thread just before the message is written. Session frames are written
     * as they were built, so by default there is nothing to prepare.
     */
    default void prepare() {
    }

    /** Milliseconds to wait for an answer; Long.MAX_VALUE for none. */
    long getTimeout();

    /** Text for the log in place of the raw message text. */
    String textFor(String raw);

    String getRequestId();

    boolean isChallenge();

    void markSent(boolean sent);

    /** True for NS session frames ("38;type;..."), false for FIX bodies. */
    boolean isNsMessage();

    @Override
    default String digest(String payload) {
        return com.connection.fix.FixUtils.sha1Hex(payload);
    }
}
