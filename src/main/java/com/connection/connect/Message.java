package com.connection.connect;

/**
 * Anything Connection.sendMessage can put on the wire. getMessage() is the whole frame as text
 * (see com.connection.fix.FixUtils for the wire form); the sender fills in the frame length.
 *
 * <p>In secure mode a message that is a secure-connect message is encrypted and sent inside an
 * NS 534 frame (fix.session.SecureSessionRequest); a wrapped request is encrypted and sent in the
 * 90/91 envelope (fix.session.EncryptedUserRequest). Session-level messages are neither.
 */
public interface Message {

    String getMessage();

    /** True when the message must travel inside an NS secure-message frame. */
    default boolean isSecureConnect() {
        return false;
    }

    /** True for user requests, which travel in the 90/91 envelope when secure or wrapped. */
    default boolean isWrappedRequest() {
        return false;
    }

    /** The text that is encrypted or wrapped: the frame without its header. */
    default String getPayload() {
        String frame = getMessage();
        return frame != null && frame.startsWith("#%#%") && frame.length() >= 8 ? frame.substring(8) : frame;
    }

    /** True when a digest of the payload travels along with the encrypted text. */
    default boolean hasDigest() {
        return false;
    }

    /** Digest of the payload, used only when hasDigest() is true. */
    String digest(String payload);

    /**
     * Marks the message to be sent in the plain 90/91 envelope. Only user requests
     * (isWrappedRequest) can be wrapped.
     */
    default void setWrapped(boolean wrapped) {
        throw new UnsupportedOperationException(getClass().getName() + " is not a wrappable request");
    }
}
