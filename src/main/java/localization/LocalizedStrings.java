package localization;

import resources.StringResources;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class LocalizedStrings extends StringResources {

    private LocalizedStrings() {
    }
}
