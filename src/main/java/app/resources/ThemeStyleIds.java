package app.resources;

import atws.app.R;

/**
 * Themes and styles: ThemeStyleIds.AppThemeDark is R.style.AppThemeDark.
 */
public class ThemeStyleIds extends R.style {
}
