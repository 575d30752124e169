/*
 * Groups alert filters under titled categories; the single STATUS category covers active, paused
 * and completed, and each category supplies its own localized title.
 */
package atws.activity.alerts

import resources.StringResources
import atws.app.R

enum class AlertsFilterCategory(
    val filters: List<AlertsFilterType>
) {
    STATUS(
        listOf(
            AlertsFilterType.STATUS_ACTIVE,
            AlertsFilterType.STATUS_PAUSED,
            AlertsFilterType.STATUS_COMPLETED
        )
    ) {
        override fun title() = StringResources.getString(R.string.ALERTS_STATUS_FILTERS_TITLE)
    };

    abstract fun title(): String
}
