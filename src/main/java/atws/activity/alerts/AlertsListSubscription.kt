/*
 * Keeps a live, account-bound list of price alerts for the alerts screen and turns user actions on
 * it into requests and view-state updates. Alert orders arrive from the alerts storage through
 * orderListener, which keeps them as LiveOrderRow objects in alertRows. buildVisibleAlerts then
 * filters, searches and sorts those rows into the uiRows wrappers the fragment shows. All state
 * lives in one AlertsListViewState held by a state flow. Each change either assigns a copy
 * carrying one-shot event objects or edits the current value in place, and the clear methods null
 * those events afterwards. onStart subscribes for the selected account and listens for account
 * changes, and onStop undoes both; single and bulk activate or delete requests report back through
 * callbacks that post toasts, messages, telemetry and re-subscriptions.
 */
package atws.activity.alerts

import account.OnAccountChangedListener
import alerts.AlertStatus
import android.app.Activity
import app.alert.ActivateAlertRequest
import app.alert.AlertStatusInfo
import app.alert.DeleteAlertRequest
import app.alert.OperationCallback
import resources.StringResources
import app.base3.LiveOrderRow
import atws.activity.base.BaseFragmentHost
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.persistent.UserPersistentStorage
import control.Control
import state.StateFactory
import state.StateFlow2
import orders.OrdersCallback
import telemetry.AlertsTelemetryHolder
import telemetry.AlertsTelemetryManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AlertsListSubscription(
    subscriptionKey: BaseSubscription.SubscriptionKey
) : StateBoundSubscription(subscriptionKey) {

    /**
     * Source of alert orders for one account at a time; subscribe and unsubscribe are paired
     * around account changes, onStart/onStop and bulk delete.
     */
    private val alertsStorage = Control.getInstance().createAlertsStorage()
    /**
     * Per-alert busy flags keyed by alert id, where a null id uses the Long.MIN_VALUE key. Entries
     * are created on demand and are not removed here; they are only reset to false when an
     * activation request ends.
     */
    private val inFlightFlags = ConcurrentHashMap<Long, AtomicBoolean>()
    /**
     * Sort type and filters are restored from persisted user settings; when the settings object is
     * absent, null is passed to fromKey and fromKeys. Lists start empty and hasAlerts stays false
     * until a first list or error arrives. The lists are mutable because the handlers edit them in
     * place.
     */
    private val state = StateFactory.create(
        AlertsListViewState(
            alertRows = mutableListOf(),
            uiRows = mutableListOf(),
            isBulkEdit = false,
            sortType = AlertsSortType.fromKey(UserPersistentStorage.getSettings()?.getSortKey()),
            hasAlerts = false,
            filters = AlertsFilterType.fromKeys(UserPersistentStorage.getSettings()?.getFilterKeys()),
            isInSearchMode = false,
            searchPattern = null,
            alertUpdatedEvent = null,
            alertsUpdatedEvent = null,
            alertRemovedEvent = null,
            bulkEditEvent = null,
            bulkEditSelectEvent = null,
            alertCreateEvent = null
        )
    )

    /**
     * Added in onStart and removed in onStop, so account switches only reload the list while the
     * subscription is started.
     */
    private val accountListener = OnAccountChangedListener { reloadSubscription() }

    /** The selected account changed: the alerts of the new account are loaded. */
    private fun reloadSubscription() {
        // Unsubscribing first keeps the old account's callbacks out of the list; subscribeToOrders
        // then does nothing if no account is selected.
        alertsStorage.unsubscribe()
        subscribeToOrders()
    }
    /**
     * Both branches edit the alertRows list object held by the current state, then publish a copy
     * carrying an event so the view notices the change.
     */
    private val orderListener = object : OrdersCallback {
        // isNew: the whole list is replaced; otherwise a single alert was updated or removed
        override fun onOrders(orderIds: List<Number>, isNew: Boolean) {
            val alertRows = state.value.alertRows
            // Full reload: the list is rebuilt from the ids in order, each looked up in storage,
            // and buildVisibleAlerts sorts it afterwards. hasAlerts becomes true even when the
            // list is empty.
            if (isNew) {
                alertRows.clear()
                orderIds.forEach { orderId ->
                    val order = alertsStorage.getOrderById(orderId.toLong())
                    val alertRow = LiveOrderRow(order, null)
                    alertRows.add(alertRow)
                }
                // Filters and search are cleared on an empty account before buildVisibleAlerts
                // runs, because it reads them from state.
                resetFilters(alertRows.isEmpty())
                state.value = state.value.copy(
                    alertRows = alertRows,
                    uiRows = buildVisibleAlerts(alertRows),
                    hasAlerts = true,
                    alertsUpdatedEvent = AlertsUpdated(),
                    bulkEditSelectEvent = getSelectionMode()
                )
            } else {
                // The update branch uses only the first id.
                val id = orderIds[0].toLong()
                val order = alertsStorage.getOrderById(id)
                val sequence = alertRows.indexOfFirst { wrapper ->
                    wrapper.orderId == id
                }

                // indexOfFirst gives -1 for an id not in the list, which fails this range check
                // and ends in the debug log.
                if (sequence in alertRows.indices) {
                    val row = alertRows[sequence]
                    val uiRows = state.value.uiRows
                    // The alert can be hidden by filters or search, so its visible index may be -1
                    // even when it is in alertRows.
                    val uiRow = uiRows.indexOfFirst {
                        it.data.orderId == id
                    }

                    // A null order from storage means the alert is gone, and it is removed in the
                    // else branch.
                    if (order != null) {
                        row.liveOrder = order
                        if (uiRow != -1) uiRows[uiRow].data.liveOrder = order
                        // If the updated alert no longer matches any active filter, the visible
                        // list is rebuilt so the alert drops out. Otherwise only its row is
                        // refreshed. Example: filters [X] and the row no longer passes X leads to
                        // a full rebuild with AlertsUpdated.
                        if (state.value.filters.isNotEmpty() &&
                            state.value.filters.none { it.isAlertMatchesFilter(row) }
                        ) {
                            state.value = state.value.copy(
                                alertRows = alertRows,
                                uiRows = buildVisibleAlerts(alertRows),
                                alertsUpdatedEvent = AlertsUpdated(),
                                bulkEditSelectEvent = getSelectionMode()
                            )
                        } else {
                            // AlertUpdated carries the visible index, which is -1 when search
                            // hides the row.
                            state.value = state.value.copy(
                                alertRows = alertRows,
                                uiRows = uiRows,
                                alertUpdatedEvent = AlertUpdated(uiRow),
                                bulkEditSelectEvent = getSelectionMode()
                            )
                        }
                    } else {
                        // Removal keeps both lists in step by index instead of rebuilding them.
                        // resetFilters only acts once the last alert is gone.
                        alertRows.removeAt(sequence)
                        resetFilters(alertRows.isEmpty())
                        // AlertRemoved(-1) is published when the removed alert was not visible.
                        if (uiRow != -1) uiRows.removeAt(uiRow)
                        state.value = state.value.copy(
                            alertRows = alertRows,
                            uiRows = uiRows,
                            alertRemovedEvent = AlertRemoved(uiRow),
                            bulkEditSelectEvent = getSelectionMode()
                        )
                    }
                } else {
                    logger.debug("Alert update received for orderId=$id but not found in current list")
                }
            }
        }

        // Sets hasAlerts so that hasAlerts() reports a response as arrived, then shows the message
        // on the bound fragment from the UI thread.
        override fun onError(message: String) {
            state.value = state.value.copy(hasAlerts = true, alertsUpdatedEvent = AlertsUpdated())
            postOnUiThread {
                getAlertsFragment()?.showRequestError(message)
            }
        }
    }

    /**
     * Progress dialog state; it is started before bulk requests and cleared when they finish or
     * when the subscription stops.
     */
    private val loadingState = ProgressDialogState(false)

    /**
     * Reopens the filter sheet with the filters currently in state, and does nothing when no
     * Alerts2ListFragment is bound.
     */
    fun refreshFragment() {
        getAlertsFragment()?.showFilterSheet(
            selectedFilters = state.value.filters
        )
    }

    fun getAlertsFragment(): Alerts2ListFragment? {
        // Null when no fragment is bound or the fragment is of another type.
        return fragment as? Alerts2ListFragment
    }

    val stateValue: AlertsListViewState
        get() = state.value

    /**
     * Checks the full list, not uiRows, so this is true even when filters hide every alert.
     */
    fun hasAlertsInList() = state.value.alertRows.isNotEmpty()

    /** A response (list or error) has arrived. */
    fun hasAlerts() = state.value.hasAlerts

    val stateFlow: StateFlow2<AlertsListViewState>
        get() = state

    override fun getSubscriptionName(): String {
        return "Alerts2ListSubscription"
    }

    override fun onStart() {
        Control.getInstance().addAccountListener(accountListener)
        subscribeToOrders()
    }

    override fun onStop() {
        Control.getInstance().removeAccountListener(accountListener)
        alertsStorage.unsubscribe()
        // Dismisses any progress dialog left by a bulk request still in flight.
        clearStateSync(loadingState)
    }

    /**
     * computeIfAbsent creates the flag atomically, so concurrent callers for one id share the same
     * AtomicBoolean.
     */
    private fun getFlagForId(id: Long?): AtomicBoolean =
        inFlightFlags.computeIfAbsent(id ?: Long.MIN_VALUE) { AtomicBoolean(false) }

    /**
     * Returns the previous value: false means this caller has just marked the id busy, and true
     * means it was already busy.
     */
    fun tryMarkInFlight(id: Long?): Boolean = getFlagForId(id).getAndSet(true)

    /**
     * Enters bulk mode. buildVisibleAlerts then keeps each row's isSelected across rebuilds, and
     * the filter, sort and search-text setters are ignored until a MessageAction clears
     * isBulkEdit.
     */
    fun openBulkEdit() {
        state.value = state.value.copy(
            isBulkEdit = true,
            bulkEditEvent = BulkEdit(),
            bulkEditSelectEvent = BulkEditSelect()
        )
        AlertsTelemetryManager.sendAlertEvent(AlertsTelemetryHolder("open_bulk_edit"))
    }

    /**
     * Sends one activate or pause request for the row's conId after recording its current status
     * for telemetry. Either outcome resets the flag for that id, so tryMarkInFlight returns false
     * for it again.
     */
    fun updateAlertActive(alertRow: LiveOrderRow, isActive: Boolean) {
        AlertsTelemetryManager.reset()
        AlertsTelemetryManager.setAlertStatus(alertRow.liveOrder)
        val alertId = alertRow.conId
        val request = ActivateAlertRequest()

        request.activateAlert(alertId, isActive, object : OperationCallback {
            override fun onError() {
                logger.error("[alertId=$alertId;active=$isActive] failed:${request.error}")
                showToastOnUiThread(StringResources.getString(R.string.ACTIVATION_DEACTIVATION_FAILED))
                getFlagForId(alertId).set(false)
            }

            override fun onSuccess() {
                if (logger.isDebugEnabled) {
                    logger.info("[alertId=$alertId] Alert status set to active=$isActive")
                }
                AlertsTelemetryManager.sendAlertEvent("submit", "alert_management", alertRow.liveOrder)
                getFlagForId(alertId).set(false)
            }
        })
    }

    /**
     * Posts an AlertCreate event, used when there are no alerts; clearStatusFilter nulls it
     * afterwards.
     */
    fun showNoAlerts() {
        state.value = state.value.copy(alertCreateEvent = AlertCreate())
    }

    /**
     * Without a selected account no subscription is made, and the list keeps its last content.
     */
    private fun subscribeToOrders() {
        val account = Control.getInstance().selectedAccount
        if (account != null) {
            alertsStorage.subscribe(account, orderListener)
        }
    }

    /**
     * The MessageAction leaves bulk mode and clears selections when performAction runs, then shows
     * the message as a toast if one was given.
     */
    fun showMessage(message: String? = null) {
        MessageAction(message).start2()
    }

    /**
     * In bulk mode every list change carries a fresh selection event so selection observers get an
     * update; outside bulk mode no event is sent.
     */
    private fun getSelectionMode() = if (state.value.isBulkEdit) BulkEditSelect() else null

    /**
     * Acts only when the list is empty. It drops the stored filter keys and clears search and
     * filters on the current state object in place, without publishing a new state.
     */
    private fun resetFilters(isEmpty: Boolean) {
        if (isEmpty) {
            UserPersistentStorage.getSettings()?.setFilterKeys(null)
            state.value.isInSearchMode = false
            state.value.searchPattern = null
            state.value.filters = emptyList()
        }
    }

    /**
     * Returns silently if the id is not in the full list. The row is captured so the success toast
     * can name it after the request ends.
     */
    fun deleteAlert(alertId: Long) {
        val alert = state.value.alertRows.firstOrNull { liveOrderRow ->
            alertId == liveOrderRow.conId
        } ?: return

        val request = DeleteAlertRequest()

        // Nothing is removed locally here; on failure only a log entry is written.
        request.deleteAlert(alertId, object : OperationCallback {
            override fun onError() {
                logger.error("[alertId=" + alertId + "; deletion failed:" + request.error)
            }

            override fun onSuccess() {
                if (logger.isDebugEnabled) {
                    logger.info("[alertId=$alertId] Alert deleted")
                }
                showToastOnUiThread(
                    StringResources.getFormattedString(
                        R.string.ALERT_WITH_NAME_HAS_BEEN_DELETED_1,
                        alert.liveOrderText
                    )
                )
                AlertsTelemetryManager.sendAlertEvent(
                    "submit",
                    AlertsTelemetryManager.ActionType.Delete.apiKey,
                    null,
                    "alert_management"
                )
            }
        })
    }

    /**
     * Re-applies filters, search and sort to the current rows and publishes the result.
     */
    fun refresh() {
        rebuildVisibleAlerts()
    }

    /**
     * Works on a snapshot copy of alertRows. It keeps a row that matches any one filter, then
     * applies a case-insensitive search on the row text or security key, then the chosen sort.
     * Example: with filters [A, B] and pattern "ab", a row matching B whose liveOrderText is "ABC"
     * stays. With no filters and a null pattern, every row passes.
     */
    private fun buildVisibleAlerts(alertRows: List<LiveOrderRow>): MutableList<AlertRowWrapper> {
        val filteredList = alertRows.toList().let { list ->
            if (state.value.filters.isNotEmpty()) {
                list.filter { row -> state.value.filters.any { it.isAlertMatchesFilter(row) } }
            } else {
                list
            }
        }.let { list ->
            val pattern = state.value.searchPattern
            if (pattern != null) {
                list.filter {
                    // A row with neither text nor security key is dropped whenever a pattern is
                    // set, because the null-safe chain yields null, not true.
                    it.liveOrderText?.lowercase(Locale.ROOT)?.contains(pattern.lowercase(Locale.ROOT)) == true
                            || it.liveOrder?.securityKey?.lowercase(Locale.ROOT)
                        ?.contains(pattern.lowercase(Locale.ROOT)) == true
                }
            } else {
                list
            }
        }
        // This when is used as a value, so it must cover every AlertsSortType; a new sort type
        // needs a branch here.
        val sortedList = when (state.value.sortType) {
            AlertsSortType.STATUS -> filteredList.sortedWith(StatusComparator())
            AlertsSortType.MOST_RECENT -> filteredList.sortedWith(MostRecentComparator())
            AlertsSortType.LEAST_RECENT -> filteredList.sortedWith(LeastRecentComparator())
            AlertsSortType.ALPHABETICAL_ASC -> filteredList.sortedWith(AlphabeticalAscComparator())
            AlertsSortType.ALPHABETICAL_DESC -> filteredList.sortedWith(AlphabeticalDescComparator())
        }
        // In bulk mode each new wrapper copies isSelected from the old wrapper with the same
        // conId, so selections survive re-sorting. Rows that had no wrapper start unselected.
        return if (state.value.isBulkEdit) {
            sortedList.map { row ->
                val existing = state.value.uiRows.firstOrNull { it.data.conId == row.conId }
                AlertRowWrapper(
                    data = row,
                    isSelected = existing?.isSelected ?: false
                )
            }.toMutableList()
        } else {
            // Outside bulk mode each row gets a fresh wrapper from the constructor reference, and
            // earlier selection flags are not carried over.
            sortedList.map(::AlertRowWrapper).toMutableList()
        }
    }

    // Stop-loss alerts first, then the rest, pending alerts last
    private class StatusComparator : Comparator<LiveOrderRow> {
        override fun compare(
            first: LiveOrderRow,
            second: LiveOrderRow
        ): Int {
            // Rank 0 is stop-loss, 1 is other and 2 is pending, and the pending check comes first.
            // Example: a pending stop-loss row ranks 2 and sorts after a plain row at 1.
            // sortedWith is stable, so rows of equal rank keep their input order.
            val p1 = if (isAlertPending(first)) 2 else {
                if (first.liveOrder?.isStopLoss == true) 0 else 1
            }
            val p2 = if (isAlertPending(second)) 2 else {
                if (second.liveOrder?.isStopLoss == true) 0 else 1
            }
            return compareValues(p1, p2)
        }
    }

    /**
     * Arguments are swapped compared with LeastRecentComparator, giving descending marketCode.
     * compareValues treats null as smallest, so rows with a null key come last here and first in
     * the least-recent order.
     */
    private class MostRecentComparator : Comparator<LiveOrderRow> {
        override fun compare(
            first: LiveOrderRow,
            second: LiveOrderRow
        ): Int {
            val p1 = second.liveOrder?.marketCode
            val p2 = first.liveOrder?.marketCode
            return compareValues(p1, p2)
        }
    }

    private class LeastRecentComparator : Comparator<LiveOrderRow> {
        override fun compare(
            first: LiveOrderRow,
            second: LiveOrderRow
        ): Int {
            val p1 = first.liveOrder?.marketCode
            val p2 = second.liveOrder?.marketCode
            return compareValues(p1, p2)
        }
    }

    /**
     * Ascending by symbolName with null names first; the descending comparator below swaps its
     * arguments, which puts null names last.
     */
    private class AlphabeticalAscComparator : Comparator<LiveOrderRow> {
        override fun compare(
            first: LiveOrderRow,
            second: LiveOrderRow
        ): Int {
            val p1 = first.liveOrder?.symbolName
            val p2 = second.liveOrder?.symbolName
            return compareValues(p1, p2)
        }
    }


    private class AlphabeticalDescComparator : Comparator<LiveOrderRow> {
        override fun compare(
            first: LiveOrderRow,
            second: LiveOrderRow
        ): Int {
            val p1 = second.liveOrder?.symbolName
            val p2 = first.liveOrder?.symbolName
            return compareValues(p1, p2)
        }
    }

    /**
     * Ignored in bulk mode and when unchanged. The pattern is written in place, and
     * rebuildVisibleAlerts then publishes a copy that contains it.
     */
    fun setSearchText(text: String?) {
        if (state.value.isBulkEdit) return
        if (state.value.searchPattern != text) {
            state.value.searchPattern = text
            rebuildVisibleAlerts()
        }
    }

    /**
     * Entering or leaving search clears the pattern and rebuilds the list. Unlike the other
     * setters, this also runs in bulk mode.
     */
    fun setSearchActive(isInSearchMode: Boolean) {
        state.value = state.value.copy(
            isInSearchMode = isInSearchMode,
            searchPattern = null
        )
        rebuildVisibleAlerts()
        if (isInSearchMode) {
            AlertsTelemetryManager.sendAlertEvent(AlertsTelemetryHolder("search"))
        }
    }

    /**
     * Ignored in bulk mode and when equal. The filters are persisted as keys, set in place and
     * applied, then sent to the parameters sink with all=true, so an empty filter list is sent as
     * an empty key list rather than null.
     */
    fun setFilters(filters: List<AlertsFilterType>) {
        if (state.value.isBulkEdit) return
        if (state.value.filters != filters) {
            UserPersistentStorage.getSettings()?.setFilterKeys(AlertsFilterType.toKeys(filters))
            state.value.filters = (filters)
            rebuildVisibleAlerts()
            Control.getInstance().getParametersSink().submit(
                AlertsTelemetryHolder.FilterAlertHolder(toApiKeys(filters, true))
            )
        }
    }

    /**
     * With all=false, null or empty filters give null; otherwise each filter maps to its apiKey.
     * Example: ([], false) gives null, and ([], true) gives [].
     */
    private fun toApiKeys(filters: List<AlertsFilterType>?, all: Boolean): List<String>? {
        if (!all && filters.isNullOrEmpty()) return null
        return filters?.map { it.apiKey() }
    }

    /**
     * With no alerts it shows the create prompt instead; otherwise it clears filters and search
     * and shows every alert.
     */
    fun resetOrReloadFilters() {
        if (state.value.alertRows.isEmpty())  {
            showNoAlerts()
        } else {
            resetFilters(true)
            rebuildVisibleAlerts()
        }
    }

    /**
     * Follows the same guards as setFilters; the persisted key is what the constructor restores
     * the next time.
     */
    fun setSortType(sortType: AlertsSortType) {
        if (state.value.isBulkEdit) return
        if (state.value.sortType != sortType) {
            UserPersistentStorage.getSettings()?.setSortKey(sortType.key)
            state.value.sortType = sortType
            rebuildVisibleAlerts()
            AlertsTelemetryManager.sendAlertEvent(AlertsTelemetryHolder("sort", sortType.apiKey()))
        }
    }

    /**
     * Nulls bulkEditEvent on the current state object in place; no new state is published.
     */
    fun clearSelection() {
        state.value.bulkEditEvent = null
    }

    fun clearDialog() {
        state.value.bulkEditSelectEvent = null
    }

    /**
     * Each of these nulls one one-shot event field in place: alertRemovedEvent here, then
     * alertsUpdatedEvent, alertUpdatedEvent and alertCreateEvent in the three methods below.
     */
    fun clearTypeFilter() {
        state.value.alertRemovedEvent = null
    }

    fun clearExtraFilter() {
        state.value.alertsUpdatedEvent = null
    }

    fun clearAccountFilter() {
        state.value.alertUpdatedEvent = null
    }

    fun clearStatusFilter() {
        state.value.alertCreateEvent = null
    }

    /**
     * The rebuild most list-changing setters go through. uiRows is rebuilt from the full list, and
     * AlertsUpdated signals a whole-list change.
     */
    private fun rebuildVisibleAlerts() {
        state.value = state.value.copy(
            uiRows = buildVisibleAlerts(state.value.alertRows),
            alertsUpdatedEvent = AlertsUpdated(),
            bulkEditSelectEvent = getSelectionMode()
        )
    }

    /**
     * Finds the wrapper by LiveOrderRow equality; a row with no wrapper still triggers a
     * BulkEditSelect event. The flag is edited in place, so the next bulk-mode rebuild keeps it.
     */
    fun setAlertSelected(alert: LiveOrderRow, isSelected: Boolean) {
        val row = state.value.uiRows.firstOrNull { it.data == alert }

        if (row != null) {
            row.isSelected = isSelected
        }

        state.value = state.value.copy(
            bulkEditSelectEvent = BulkEditSelect()
        )
    }

    /**
     * Only visible wrappers change. Rows hidden by filters or search have no wrapper and come back
     * unselected when the list is rebuilt.
     */
    fun setAllSelected(isSelected: Boolean) {
        state.value.uiRows.forEach { it.isSelected = isSelected }
        state.value = state.value.copy(
            alertsUpdatedEvent = AlertsUpdated(),
            bulkEditSelectEvent = BulkEditSelect(),
        )
    }
    /**
     * On binding, replays list and selection events so the new fragment can draw the current
     * content. The list event is skipped until a first response has arrived, while bulkEditEvent
     * is always posted.
     */
    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        val isCurrentFragment = state.value.hasAlerts
        state.value = state.value.copy(
            alertsUpdatedEvent = if (isCurrentFragment) AlertsUpdated() else null,
            bulkEditEvent = BulkEdit(),
            bulkEditSelectEvent = if (isCurrentFragment && state.value.isBulkEdit) BulkEditSelect() else null
        )
    }


    /**
     * Leaves bulk mode: it clears every visible selection, publishes isBulkEdit false with both
     * bulk events, then shows the optional message.
     */
    private inner class MessageAction(val message: String?) : StateBoundSubscription.DeferredState() {
        override fun performAction(activity: Activity) {
            applyTo(activity as Alerts2ListActivity)
        }

        fun applyTo(activity: Alerts2ListActivity) {
            state.value.uiRows.forEach { row ->
                row.isSelected = false
            }
            state.value = state.value.copy(
                isBulkEdit = false,
                bulkEditEvent = BulkEdit(),
                bulkEditSelectEvent = BulkEditSelect()
            )
            if (message != null) {
                showToastOnUiThread(message)
            }
        }
    }

    /**
     * alertsIdList counts every selected row for telemetry, while rows keeps only those whose
     * status would change: inactive rows when activating, active rows when pausing. Example: 5
     * selected with 3 inactive, when activating, sends 3 ids and reports 5 submitted and 3
     * updated. Nothing is sent if no row qualifies.
     */
    fun submitBulkActivation(isActive: Boolean) {
        val alertsIdList = state.value.uiRows.count { it.isSelected }
        val rows = state.value.uiRows.filter {
            it.isSelected && if (isActive) isAlertInactive(it.data) else isAlertActive(it.data)
        }
        val keys = toApiKeys(state.value.filters, false)
        val sorting = state.value.sortType.apiKey()
        if (rows.isEmpty()) return
        loadingState.start2()
        val request = ActivateAlertRequest()
        // Success leaves bulk mode through showMessage, and the subscription is left as it is. On
        // error a toast is shown and subscribeToOrders is called again.
        request.activateAlerts(rows.map { it.data.conId }, isActive, object : OperationCallback {
            override fun onSuccess() {
                clearStateSync(loadingState)
                showMessage(StringResources.getFormattedString(
                    if (isActive) {
                        R.string.ALERTS_HAVE_BEEN_ACTIVATED
                    } else {
                        R.string.ALERTS_HAVE_BEEN_PAUSED
                    }, rows.size))
                AlertsTelemetryManager.sendAlertEvent(
                    AlertsTelemetryHolder(
                        "bulk_submit",
                        if (isActive) "activate" else "pause",
                        "bulk_edit",
                        AlertsTelemetryHolder.AlertInfo(
                            filtered = keys,
                            sorted = sorting,
                            alertsSubmitted = alertsIdList,
                            alertsUpdated = rows.size
                        )
                    )
                )
            }

            override fun onError() {
                clearStateSync(loadingState)
                showToastOnUiThread(StringResources.getString(R.string.ACTIVATION_DEACTIVATION_FAILED))
                subscribeToOrders()
            }
        })
    }

    companion object {
        /**
         * A null status info counts as neither active nor inactive, so such rows are never picked
         * by bulk activation.
         */
        fun isAlertInactive(alert: LiveOrderRow) =
            AlertStatusInfo.fromOrder(alert.liveOrder)?.status == AlertStatus.INACTIVE

        fun isAlertActive(alert: LiveOrderRow) =
            AlertStatusInfo.fromOrder(alert.liveOrder)?.status == AlertStatus.ACTIVE

        /**
         * Pending means a take-profit order that is not hidden; a null liveOrder is never pending.
         */
        fun isAlertPending(alert: LiveOrderRow) =
            alert.liveOrder?.isTakeProfit == true && alert.liveOrder?.isHidden != true
    }

    /**
     * Deletes every selected row, unlike bulk activation, which filters by status. The order
     * subscription is stopped first and restarted after either outcome, so the list reloads for
     * the current account. On error no message is shown and bulk mode stays on.
     */
    fun submitBulkDelete() {
        val selected = state.value.uiRows.filter { it.isSelected }
        val keys = toApiKeys(state.value.filters, false)
        val sorting = state.value.sortType.apiKey()
        if (selected.isEmpty()) return
        loadingState.start2()
        alertsStorage.unsubscribe()
        val request = DeleteAlertRequest()
        request.deleteAlerts(selected.map { it.data.conId }, object : OperationCallback {
            override fun onSuccess() {
                clearStateSync(loadingState)
                showMessage(
                    StringResources.getFormattedString(
                        R.string.ALERTS_HAVE_BEEN_DELETED,
                        selected.size
                    )
                )
                subscribeToOrders()
                AlertsTelemetryManager.sendAlertEvent(
                    AlertsTelemetryHolder(
                        "bulk_submit",
                        "delete",
                        "bulk_edit",
                        AlertsTelemetryHolder.AlertInfo(
                            filtered = keys,
                            sorted = sorting,
                            alertsSubmitted = selected.size,
                            alertsUpdated = selected.size
                        )
                    )
                )
            }

            override fun onError() {
                clearStateSync(loadingState)
                logger.error("Alerts bulk delete failed");
                subscribeToOrders()
            }
        })
    }
}
