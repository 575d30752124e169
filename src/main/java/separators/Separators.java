package separators;

/**
 * The separator that stored layouts are built from: repeats of BASE split their columns, fields
 * and layouts. Layout names and column keys do not contain it.
 */
public final class Separators {
    public static final String BASE = "|";

    private Separators() {
    }
}
