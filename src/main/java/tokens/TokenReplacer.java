package tokens;

import app.strings.LocalizedStrings;

/**
 * The app's token replacements ("${name}" placeholders) under the name its callers use; see
 * LocalizedStrings.
 */
public abstract class TokenReplacer extends LocalizedStrings {

    private TokenReplacer() {
    }
}
