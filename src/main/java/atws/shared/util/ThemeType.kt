/*
 * Turns a ThemeMode into a concrete light or dark theme and holds the id each consumer expects for
 * it.
 */
package atws.shared.util

import android.content.Context
import android.content.res.Configuration

import control.AppType

import atws.shared.persistent.ConfigStorage

enum class ThemeType(
    val idForWebAppLegacy: String,
    val idForIServer: String,
    val idForPortfolio: Int,
    val idForLogo: String
) {
    LIGHT("light", "l", 0, "light"),
    DARK("dark", "d", 1, "dark");

    val idForWebApp: String
        get() = if (AppType.impact() || !ConfigStorage.instance.isWebAppV2()) {
            idForWebAppLegacy
        } else {
            "v2-$idForWebAppLegacy"
        }

    companion object {
        @JvmStatic
        fun forThemeMode(context: Context, themeMode: ThemeMode): ThemeType = resolve(context, themeMode)

        fun resolve(context: Context, themeMode: ThemeMode): ThemeType {
            return when (themeMode) {
                ThemeMode.LIGHT -> LIGHT
                ThemeMode.DARK -> DARK
                ThemeMode.SYSTEM -> {
                    val nightModeFlags =
                        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    // SYSTEM reads the night bits of the current configuration, and any value
                    // other than UI_MODE_NIGHT_YES, including undefined, resolves to LIGHT.
                    when (nightModeFlags) {
                        Configuration.UI_MODE_NIGHT_YES -> DARK
                        else -> LIGHT
                    }
                }
            }
        }
    }
}
