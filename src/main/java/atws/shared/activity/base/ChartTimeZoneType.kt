/*
 * Links each of the two chart time-zone choices to a stored id, a localized display name and a web
 * app URL parameter value. Lookup works either by id, falling back to LOCAL, or by URL value.
 */
package atws.shared.activity.base

import resources.StringResources
import app.resources.StringIds

enum class ChartTimeZoneType(
    val id: String,
    val settingDisplayName: String,
    val webAppUrlParamValueName: String
) {
    /**
     * The display names are resolved once, when the enum is first loaded.
     */
    EXCHANGE("EXCHANGE", StringResources.getString(StringIds.exchangeTimeZone), "exchange"),
    LOCAL("LOCAL", StringResources.getString(StringIds.localTimeZone), "device");

    companion object {

        /**
         * An unknown or null id returns LOCAL, so callers always get an entry.
         */
        @JvmStatic
        fun getById(id: String?) =
            ChartTimeZoneType.entries.firstOrNull { it.id == id } ?: LOCAL

        /**
         * Unlike getById, this returns null when no entry's URL value matches.
         */
        @JvmStatic
        fun getByWebAppUrlParamValueName(paramValueName: String?): ChartTimeZoneType? =
            ChartTimeZoneType.entries.firstOrNull { it.webAppUrlParamValueName == paramValueName }
    }
}
