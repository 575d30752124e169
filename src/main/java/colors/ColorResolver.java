package colors;

import resources.StringResources;

/**
 * Colour resources of the app, resolved for its current theme.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int getColor(int colorResId) {
        return StringResources.getColor(colorResId);
    }
}
