/*
 * Lists the alert sort orders, each with a key used in bundles, a separate lowercase apiKey, and a
 * title read from string resources.
 */
package atws.activity.alerts

import resources.StringResources
import atws.app.R

/**
 * In every entry here, key equals the constant's name.
 */
enum class AlertsSortType(val key: String) {
    STATUS("STATUS") {
        override fun apiKey() = "status"
        override fun title(): String = StringResources.getString(R.string.STATUS)
    },
    MOST_RECENT("MOST_RECENT") {
        override fun apiKey() = "most_recent"
        override fun title(): String = StringResources.getString(R.string.ORDERS_SORT_MOST_RECENT)
    },
    LEAST_RECENT("LEAST_RECENT") {
        override fun apiKey() = "least_recent"
        override fun title(): String = StringResources.getString(R.string.ALERTS_SORT_LEAST_RECENT)
    },
    ALPHABETICAL_ASC("ALPHABETICAL_ASC") {
        override fun apiKey() = "alphabetical_a_z"
        override fun title(): String = StringResources.getString(R.string.ALERTS_SORT_ALPHABETICAL_ASC)
    },
    ALPHABETICAL_DESC("ALPHABETICAL_DESC") {
        override fun apiKey() = "alphabetical_z_a"
        override fun title(): String = StringResources.getString(R.string.ALERTS_SORT_ALPHABETICAL_DESC)
    };
    abstract fun apiKey(): String
    abstract fun title(): String

    companion object {
        // Unknown or missing keys fall back to MOST_RECENT
        fun fromKey(key: String?) :AlertsSortType{
            // Matches key exactly, not apiKey, so "most_recent" also falls back; "STATUS" gives
            // STATUS and null gives MOST_RECENT.
            return entries.find{it.key == key} ?: MOST_RECENT
        }
    }
}
