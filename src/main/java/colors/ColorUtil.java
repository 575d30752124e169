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
}
