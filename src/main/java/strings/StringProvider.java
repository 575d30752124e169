package strings;

import android.content.res.Resources;

/**
 * Gives the strings of one Resources object (the host's, with its configuration).
 */
public final class StringProvider {

    public final Resources resources;

    private StringProvider(Resources resources) {
        this.resources = resources;
    }

    public static StringProvider forResources(Resources resources) {
        return new StringProvider(resources);
    }
}
