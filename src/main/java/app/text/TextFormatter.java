package app.text;

import resources.StringResources;

/**
 * Formatted texts from string resources.
 */
public abstract class TextFormatter {
    /**
     * The string resource filled with the arguments.
     */
    public static String format(int stringRes, Object... args) {
        return StringResources.getString(stringRes, args);
    }
}
