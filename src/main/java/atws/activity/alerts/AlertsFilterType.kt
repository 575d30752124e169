/*
 * Alert status filters, each with a stable key for storage, an API name, a localized title and a
 * predicate over alert rows. Keys round-trip through lists with fromKeys and toKeys and through
 * JSON with parseFilters and toJsonKeys; unknown keys are dropped.
 */
package atws.activity.alerts

import resources.StringResources
import app.base3.LiveOrderRow
import atws.app.R
import com.google.gson.GsonBuilder

enum class AlertsFilterType(val key: String) {
    STATUS_ACTIVE(key = "STATUS_ACTIVE") {
        override fun title() = StringResources.getString(R.string.ACTIVE)
        override fun apiKey() = "active"
        override fun isAlertMatchesFilter(alert: LiveOrderRow): Boolean =
            !AlertsListSubscription.isAlertPending(alert) && alert.liveOrder?.isStopLoss == true
    },
    STATUS_PAUSED(key = "STATUS_PAUSED") {
        override fun title() = StringResources.getString(R.string.ALERTS_PAUSED)
        override fun apiKey() = "paused"
        // A null live order lands here too, since != true holds for null.
        override fun isAlertMatchesFilter(alert: LiveOrderRow): Boolean =
            !AlertsListSubscription.isAlertPending(alert) && alert.liveOrder?.isStopLoss != true
    },
    STATUS_COMPLETED(key = "STATUS_COMPLETED") {
        override fun title() = StringResources.getString(R.string.ALERTS_COMPLETED)
        override fun apiKey() = "completed"
        // Completed is exactly the pending case, so every row matches exactly one of the three
        // filters.
        override fun isAlertMatchesFilter(alert: LiveOrderRow): Boolean =
            AlertsListSubscription.isAlertPending(alert)
    };

    companion object {
        /**
         * Unknown keys are skipped and null gives an empty list; e.g. ["STATUS_PAUSED", "X"]
         * yields [STATUS_PAUSED].
         */
        fun fromKeys(keys: List<String>?): List<AlertsFilterType> =
            keys?.mapNotNull { key ->
                AlertsFilterType.findByKey(key)
            } ?: emptyList()

        fun findByKey(key: String?): AlertsFilterType? =
            AlertsFilterType.entries.find { it.key == key }

        /** The keys of the filters, the form fromKeys reads back. */
        fun toKeys(filters: List<AlertsFilterType>): List<String> = filters.map { it.key }

        fun parseFilters(json: String?): List<AlertsFilterType> {
            return if (json != null) {
                // Expects a JSON array of strings; e.g. toJsonKeys([STATUS_ACTIVE]) gives
                // ["STATUS_ACTIVE"], which reads back as [STATUS_ACTIVE].
                val keys = GsonBuilder().create().fromJson(json, Array<String>::class.java)
                fromKeys(keys.toList())
            } else {
                emptyList()
            }
        }

        fun toJsonKeys(values: List<AlertsFilterType>): String =
            GsonBuilder().create().toJson(values.map { it.key })
    }

    abstract fun title(): String
    abstract fun apiKey(): String

    abstract fun isAlertMatchesFilter(alert: LiveOrderRow): Boolean
}
