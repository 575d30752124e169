/*
 * Wraps the clicked menu item parameters for a universe change warning.
 */
package albevik

class ShowUniverseChangeWarningEvent(
    val popUpMenuItemClickedParams: PopUpMenuItemClickedParams,
)
