/*
 * Singleton Outcome for an invalid image timestamp, with fixed text and a fixed hash.
 */
package app.capture;

public final class TimestampInvalid extends Outcome {
    public static final TimestampInvalid INSTANCE;

    public TimestampInvalid() {
        super(0);
    }

    public final String toString() {
        return "ImageTimestampInvalid";
    }

    public final int hashCode() {
        return -1355477657;
    }

    /**
     * Any two TimestampInvalid objects are equal, which matches the constant hash code.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return !(other instanceof TimestampInvalid) ? false : true;
        }
    }

    static {
        INSTANCE = new TimestampInvalid();
    }
}
