package resutils;

import resources.StringResources;

/**
 * Resource access for the UI classes under the name they use; the lookups are those of
 * StringResources.
 */
public class ResUtils extends StringResources {

    protected ResUtils() {
    }
}
