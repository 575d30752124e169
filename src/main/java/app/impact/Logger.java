package app.impact;

/**
 * Texts that the impact order panels show in place of a missing value.
 */
public final class Logger {

    /**
     * Shown for a price, size or exchange that has no value yet.
     */
    public static final String EMPTY_VALUE = "\u2014";

    private Logger() {
    }
}
