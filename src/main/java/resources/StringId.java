package resources;

import atws.app.R;

/**
 * Strings: StringId.keepForegroundText is R.string.keepForegroundText.
 */
public class StringId extends R.string {
}
