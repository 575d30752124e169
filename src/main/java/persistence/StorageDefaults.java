package persistence;

/**
 * Defaults of the nested key/value records that settings keep inside one stored value.
 */
public final class StorageDefaults {
    /**
     * A nested record reads a missing key as empty text.
     */
    public static final String NESTED = "";

    private StorageDefaults() {
    }
}
