package app.strings;

/**
 * Translates, looks up and formats display strings by their text key.
 */
public interface StringLookup {
    String translate(String str);
    String format(String str, Object... args);
    String formatNumbered(String str, Object... args);
    String get(String str);
}
