package app.resources;

import atws.app.R;

/**
 * Theme colour attributes, resolved against the current theme: ColorIds.accentColor is
 * R.attr.accentColor. The tint of the chevron toggle is read as a plain colour resource.
 */
public class ColorIds extends R.attr {
    public static final int chevron_toggle_tint = R.color.chevron_toggle_tint;
}
