package app.resources;

import atws.app.R;

/**
 * Layouts: LayoutIds.wheel_dialog is R.layout.wheel_dialog.
 */
public class LayoutIds extends R.layout {
}
