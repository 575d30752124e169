package atws.shared.persistent

import atws.shared.util.ThemeType

/**
 * The theme overlays of one colour pair: one for each theme, and an alternative of each (used for
 * the second colour of the pair, e.g. sell, or for the darker palette).
 */
class ColorScheme(
    private val light: Int,
    private val lightAlt: Int,
    private val dark: Int,
    private val darkAlt: Int
) {
    fun overlayId(themeType: ThemeType, alternative: Boolean): Int = when (themeType) {
        ThemeType.LIGHT -> if (alternative) lightAlt else light
        ThemeType.DARK -> if (alternative) darkAlt else dark
    }
}
