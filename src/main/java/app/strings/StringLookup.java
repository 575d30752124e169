package app.strings;

/**
 * Translates, looks up and formats display strings by their text key.
 */
public interface StringLookup {
    String translate(String str);
    String format(String str, Object... args);
    String formatNumbered(String str, Object... args);
    String get(String str);

    /** The string of the key, or the key itself when the lookup has none. */
    default String getOrDefault(String str) {
        String value = get(str);
        return value != null ? value : str;
    }

    /** The formatted string of the key, or the key itself when the lookup has none. */
    default String formatOrDefault(String str, Object... args) {
        String value = format(str, args);
        return value != null ? value : str;
    }
}
