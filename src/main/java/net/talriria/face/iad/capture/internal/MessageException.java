/*
 * Checked exception whose only content is the message given to its constructor.
 */
package net.talriria.face.iad.capture.internal;

public final class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
