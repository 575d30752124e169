package app.i18n;

import resources.StringResources;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class L extends StringResources {

    private L() {
    }
}
