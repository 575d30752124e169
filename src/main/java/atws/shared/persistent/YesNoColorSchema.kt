/*
 * Single-entry enum that wraps one ColorScheme of four theme style ids, and themeOverlayId passes
 * the theme type and flag straight to its overlayId.
 */
package atws.shared.persistent

import atws.shared.util.ThemeType
import app.resources.ThemeStyleIds

enum class YesNoColorSchema(
    private val colorSchema: ColorScheme
) {
    YN_GREEN_RED(
        ColorScheme(
            ThemeStyleIds.yesNoGreenRedLight,
            ThemeStyleIds.yesNoGreenRedLightAlt,
            ThemeStyleIds.yesNoGreenRedDark,
            ThemeStyleIds.yesNoGreenRedDarkAlt
        )
    );

    fun themeOverlayId(themeType: ThemeType, isBuy: Boolean): Int = colorSchema.overlayId(themeType, isBuy)
}
