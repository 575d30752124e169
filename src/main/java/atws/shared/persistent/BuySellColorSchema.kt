/*
 * Ties a numeric id to one of two buy/sell color schemes, each a ColorScheme of four theme style
 * ids. themeOverlayId hands the theme type and buy flag to that scheme, and getById resolves a
 * stored id back to its entry.
 */
package atws.shared.persistent

import atws.shared.util.ThemeType
import app.resources.ThemeStyleIds

enum class BuySellColorSchema(
    val id: Int,
    private val colorSchema: ColorScheme
) {

    BS_BLUE_RED(0, ColorScheme(
        ThemeStyleIds.buySellBlueRedLight,
        ThemeStyleIds.buySellBlueRedLightAlt,
        ThemeStyleIds.buySellBlueRedDark,
        ThemeStyleIds.buySellBlueRedDarkAlt
    )),
    BS_RED_BLUE(1, ColorScheme(
        ThemeStyleIds.buySellRedBlueLight,
        ThemeStyleIds.buySellRedBlueLightAlt,
        ThemeStyleIds.buySellRedBlueDark,
        ThemeStyleIds.buySellRedBlueDarkAlt
    ));

    fun themeOverlayId(themeType: ThemeType, isBuy: Boolean): Int = colorSchema.overlayId(themeType, isBuy)

    companion object {
        @JvmStatic
        fun getById(id: Int): BuySellColorSchema {
            // Ids normally match the ordinal; fall back to a full scan otherwise.
            if (id in entries.indices && entries[id].id == id) {
                return entries[id]
            }
            // An id that no entry has, such as 5, throws NoSuchElementException.
            return entries.first { it.id == id }
        }
    }
}
