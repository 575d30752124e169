package atws.activity.alerts

/**
 * Equality as a data class covers every field, including the var event fields, so changing one
 * changes equals.
 */
data class AlertsListViewState(
    val alertRows: List<AlertRowWrapper>,
    val uiRows: List<AlertRowWrapper>,
    val alertsReceived: Boolean,
    var sortType: AlertsSortType,
    var isInSearchMode: Boolean,
    var searchPattern: String?,
    var filters: List<AlertsFilterType?>,
    val isBulkEdit: Boolean,
    var alertsUpdatedEvent: AlertsUpdatedEvent?,
    var alertUpdatedEvent: AlertUpdatedEvent?,
    var alertRemovedEvent: AlertRemovedEvent?,
    var alertCreateEvent: AlertCreateEvent?,
    var bulkEditEvent: BulkEditEvent?,
    var bulkEditSelectEvent: BulkEditSelectEvent?,

)
