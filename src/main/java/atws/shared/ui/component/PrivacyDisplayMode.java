package atws.shared.ui.component;

/**
 * How a value is shown while privacy mode is on. The order is the one of the defaultMode values in
 * layouts (NORMAL 0, MASK 1, HIDE 2, HIDE_PASSTHROW_CLICK 3).
 */
public enum PrivacyDisplayMode {
    /** Shown as it is. */
    NORMAL,
    /** Only the first and the last character stay readable: "U1234567" shows as "U******7". */
    MASK,
    /** Replaced as a whole by asterisks. */
    HIDE,
    /** Hidden like HIDE; the view lets clicks through to its parent. */
    HIDE_PASSTHROW_CLICK;

    private static final String HIDDEN_TEXT = "****";

    public CharSequence getFormattedText(CharSequence text) {
        if (text == null) {
            return null;
        }
        switch (this) {
            case MASK:
                int length = text.length();
                if (length <= 2) {
                    return HIDDEN_TEXT;
                }
                StringBuilder masked = new StringBuilder(length);
                masked.append(text.charAt(0));
                for (int i = 1; i < length - 1; i++) {
                    masked.append('*');
                }
                masked.append(text.charAt(length - 1));
                return masked;
            case HIDE:
            case HIDE_PASSTHROW_CLICK:
                return text.length() == 0 ? text : HIDDEN_TEXT;
            case NORMAL:
            default:
                return text;
        }
    }
}
