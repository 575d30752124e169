/*
 * Immutable pair of a message text and a delivery type; the one-argument constructor sets the type
 * to NORMAL.
 */
package atws.activity.melneno;

public class BackPressMessage {
    public final String message;
    public final Type type;

    public BackPressMessage(String msg) {
        this(msg, Type.NORMAL);
    }

    public BackPressMessage(String msg, Type _type) {
        message = msg;
        type = _type;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        NORMAL,
        DONT_WAIT_RESPONSE    // Don't wait for response.
    }
}
