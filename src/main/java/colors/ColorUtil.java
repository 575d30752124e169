package colors;

import resources.StringResources;

/**
 * Colour resources of the app, resolved for its current theme.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int getColor(int colorResId) {
        return StringResources.getColor(colorResId);
    }

    /**
     * The colour of a hex text such as "FF8800" or "#FF8800"; null when the text is no hex colour.
     */
    public static Integer parseHex(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            return (int) (Long.parseLong(digits, 16) | (digits.length() == 6 ? 0xFF000000L : 0L));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
