/*
 * Holds the alerts screen state: source rows, wrapped rows with selection flags, sort, search and
 * filter settings, and nullable event fields.
 */
package atws.activity.alerts

import app.base3.LiveOrderRow

data class AlertsListViewState(
    val alertRows: MutableList<LiveOrderRow>,
    val uiRows: MutableList<AlertRowWrapper>,
    val hasAlerts: Boolean,
    var sortType: AlertsSortType,
    var isInSearchMode: Boolean,
    var searchPattern: String?,
    var filters: List<AlertsFilterType>,
    val isBulkEdit: Boolean,
    var alertsUpdatedEvent: AlertsUpdatedEvent?,
    var alertUpdatedEvent: AlertUpdatedEvent?,
    var alertRemovedEvent: AlertRemovedEvent?,
    var alertCreateEvent: AlertCreateEvent?,
    var bulkEditEvent: BulkEditEvent?,
    var bulkEditSelectEvent: BulkEditSelectEvent?,

)
