package atws.shared.persistent

import app.resources.ThemeStyleIds
import atws.shared.util.ThemeType

/**
 * The colours of positive and negative values (ticks, changes, PnL). The code name is what the
 * settings store; "Regular" is green for positive and red for negative.
 */
enum class TicksColorSchema(private val codeName: String, private val colorSchema: ColorScheme) {
    PN_GREEN_RED("Regular", ColorScheme(
        ThemeStyleIds.ticksGreenRedLight,
        ThemeStyleIds.ticksGreenRedLightAlt,
        ThemeStyleIds.ticksGreenRedDark,
        ThemeStyleIds.ticksGreenRedDarkAlt
    )),
    PN_RED_GREEN("Inverted", ColorScheme(
        ThemeStyleIds.ticksRedGreenLight,
        ThemeStyleIds.ticksRedGreenLightAlt,
        ThemeStyleIds.ticksRedGreenDark,
        ThemeStyleIds.ticksRedGreenDarkAlt
    )),
    PN_RED_BLUE("RedBlue", ColorScheme(
        ThemeStyleIds.ticksRedBlueLight,
        ThemeStyleIds.ticksRedBlueLightAlt,
        ThemeStyleIds.ticksRedBlueDark,
        ThemeStyleIds.ticksRedBlueDarkAlt
    ));

    fun codeName(): String = codeName

    fun themeOverlayId(themeType: ThemeType, darkPalette: Boolean): Int = colorSchema.overlayId(themeType, darkPalette)

    companion object {
        @JvmStatic
        fun byCodeName(codeName: String?): TicksColorSchema? =
            entries.firstOrNull { it.codeName.equals(codeName, ignoreCase = true) || it.name == codeName }
    }
}
