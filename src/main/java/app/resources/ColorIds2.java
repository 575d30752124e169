package app.resources;

import atws.app.R;

/**
 * Colour resources: ColorIds2.accent_color is R.color.accent_color.
 */
public class ColorIds2 extends R.color {
}
