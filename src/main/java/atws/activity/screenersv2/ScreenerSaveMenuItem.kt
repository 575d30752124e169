/*
 * Save-menu choices with fixed integer ids for fragment result bundles; fromId returns null for
 * unknown ids.
 */
package atws.activity.screenersv2

enum class ScreenerSaveMenuItem(val id: Int) {
    ADD_TO_WATCHLIST(0),
    SAVE_SCREENER(1);

    companion object {
        fun fromId(id: Int): ScreenerSaveMenuItem? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
