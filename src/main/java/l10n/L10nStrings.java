package l10n;

import resources.StringResources;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class L10nStrings extends StringResources {

    private L10nStrings() {
    }
}
