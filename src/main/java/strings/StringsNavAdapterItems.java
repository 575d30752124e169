package strings;

import resources.StringResources;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class StringsNavAdapterItems extends StringResources {

    private StringsNavAdapterItems() {
    }
}
