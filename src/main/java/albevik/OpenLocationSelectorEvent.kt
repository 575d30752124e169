/*
 * Wraps one set of location selector bottom sheet parameters.
 */
package albevik

import app.screener.locationselector.ScreenerLocationSelectorBottomSheetParams

class OpenLocationSelectorEvent(
    val params: ScreenerLocationSelectorBottomSheetParams
)
