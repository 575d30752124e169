package resource;

import resources.StringResources;

/**
 * The strings, dimensions and integers of the app's resources (see {@link StringResources}).
 */
public final class StringRes extends StringResources {

    private StringRes() {
    }
}
