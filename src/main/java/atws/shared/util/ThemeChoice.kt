/*
 * Picks a theme resource id from candidate choices by how well each matches the current theme type
 * and the stored night-mode setting.
 */
package atws.shared.util

import android.content.Context
import control.AllowedFeatures
import control.AppType
import atws.shared.persistent.ConfigStorage

class ThemeChoice(
    private val themeId: Int,
    private val themeType: ThemeType,
    private val nightMode: Boolean = false,
) {
    companion object {
        // Prefers the candidate matching both the theme type and the night flag; falls back to the first candidate.
        @JvmStatic
        fun pickTheme(context: Context, vararg candidates: ThemeChoice): Int {
            // When AppType.impact() and AllowedFeatures.lightThemeOnly() both hold, the type is
            // LIGHT whatever the context resolves to.
            val currentType = if (AppType.impact() && AllowedFeatures.lightThemeOnly()) ThemeType.LIGHT else with(ThemeUtils) { context.themeType }
            val nightEnabled = ConfigStorage.instance.nightMode()
            var bestMatch: ThemeChoice? = null
            var bestScore = 0

            for (candidate in candidates) {
                // One point for each match. The strict greater-than keeps the earlier candidate on
                // ties, and a score of 2 cannot be beaten, so the loop stops there. For DARK with
                // night off, (LIGHT night, LIGHT) scores 0 and 1 and picks the second.
                val score = (if (currentType == candidate.themeType) 1 else 0) +
                        (if (nightEnabled == candidate.nightMode) 1 else 0)
                
                if (score > bestScore) {
                    bestScore = score
                    bestMatch = candidate
                    if (score == 2) break
                }
            }
            // When every score is 0 the first candidate wins. No candidates at all makes first()
            // throw NoSuchElementException.
            return (bestMatch ?: candidates.first()).themeId
        }
    }
}
