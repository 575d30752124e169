package app.format;

/**
 * Text of a value as the portfolio rows show it and colour it.
 */
public final class ValueFormat {

    private ValueFormat() {
    }

    /**
     * Null becomes "", surrounding blanks go, and a typographic minus (U+2212) becomes '-', so the
     * sign of the shown text decides its colour. For example " \u22121.5 " gives "-1.5".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replace('\u2212', '-');
    }
}
