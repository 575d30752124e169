package app.fyi.config;

import java.math.BigDecimal;

/**
 * The bounds of an FYI property in their encoded form: "min|max|step" for the range the server
 * allows, "min|max" for the values the user chose.
 */
public class FYIPropertyBounds {

    public static final String SEPARATOR = "|";

    private final String encoded;

    public FYIPropertyBounds(String encoded) {
        this.encoded = encoded;
    }

    /**
     * The chosen range: "min|max", each number written without a trailing ".0" (5 and 0.25 give
     * "5|0.25").
     */
    public FYIPropertyBounds(float min, float max) {
        this(format(min) + SEPARATOR + format(max));
    }

    public static String format(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    public String getEncoded() {
        return encoded;
    }

    @Override
    public String toString() {
        return "FYIPropertyBounds[" + encoded + "]";
    }
}
