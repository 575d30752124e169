package text;

import app.logging.StringUtils;

import java.util.Locale;

/**
 * The app.logging.StringUtils checks, and the casing of button labels.
 */
public abstract class TextUtil extends StringUtils {

    /**
     * A label as buttons show it: upper case in the app's locale ("View trades" gives
     * "VIEW TRADES"); null stays null.
     */
    public static String toButtonText(String label) {
        return label == null ? null : label.toUpperCase(Locale.getDefault());
    }
}
