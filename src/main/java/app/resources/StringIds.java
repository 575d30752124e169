package app.resources;

import atws.app.R;

/**
 * The app's string resources under the name the code reads them by: StringIds.ok is R.string.ok.
 */
public class StringIds extends R.string {
}
