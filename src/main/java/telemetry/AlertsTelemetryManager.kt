/*
 * Tracks one alert-editing session in a singleton and submits telemetry events describing alert
 * creation, edits and status changes. reset() starts a session by clearing the touched fields,
 * dropping the captured initial snapshot and recording the edit start time. setAlertStatus then
 * captures that initial snapshot once, touchedBy accumulates the fields the user changed, and the
 * sendAlertEvent overloads combine the alert, the initial status, the touched keys and the start
 * time into an AlertsTelemetryHolder. Every overload ends in the single-holder variant, which
 * hands the holder to the control's parameters sink. All of this is mutable object-wide state, so
 * the calls assume the order reset, setAlertStatus, touchedBy, then send.
 */
package telemetry

import app.alert.AlertInfo as Alert
import app.alert.AlertOrder
import alerts.AlertTriggerMethod
import atws.shared.orders.OrderStatus
import control.Control
import java.util.Objects
import utils.PrefixedLogger2

object AlertsTelemetryManager {

    enum class ActionType(val apiKey: String) {
        Create("create"),
        Edit("edit"),
        EditStatus("edit_status"),
        Delete("delete"),
        Reactivate("reactivate")
    }

    enum class Status(val apiKey: String) {
        Active("active"),
        Paused("paused"),
        Deleted("deleted")
    }

    enum class TriggerMethod(val key: Int, val apiKey: String) {
        Active(AlertTriggerMethod.DEFAULT.key(), "default"),
        DoubleBidAsk(AlertTriggerMethod.DOUBLE_BIDASK.key(), "double_bid_ask "),
        Last(AlertTriggerMethod.LAST.key(), "last_price"),
        DoubleLast(AlertTriggerMethod.DOUBLE_LAST.key(), "double_bid_ask "),
        BidAsk(AlertTriggerMethod.BID_ASK.key(), "bid_ask "),
        LastOrBidAsk(AlertTriggerMethod.LAST_OR_BIDASK.key(), "last_or_bid_ask "),
        MidPoint(AlertTriggerMethod.MIDPOINT.key(), "midpoint");
    }

    enum class TouchedBy(val apiKey: String) {
        AlertName("alert_name"),
        Email("email"),
        EmailNote("email_note"),
        ExtendedHours("extended_hours"),
        Duration("duration")
    }

    enum class ConditionType(val key: Int, val apiKey: String) {
        ConditionUnknown(alerts.ConditionType.CONDITION_UNKNOWN.key(), "unknown_c"),
        ConditionPrice(alerts.ConditionType.CONDITION_PRICE.key(), "price_c"),
        ConditionTime(alerts.ConditionType.CONDITION_TIME.key(), "time_c"),
        ConditionMargin(alerts.ConditionType.CONDITION_MARGIN.key(), "margin_c"),
        ConditionTrade(alerts.ConditionType.CONDITION_TRADE.key(), "trade_c"),
        ConditionVolume(alerts.ConditionType.CONDITION_VOLUME.key(), "volume_c"),
        ConditionPctChange(alerts.ConditionType.CONDITION_PERCENT_CHANGE.key(), "mta_position_c"),
        MtaPosition(alerts.ConditionType.MTA_DAILY_PNL_NOTIFY.key(), "mta_daily_pnl_c");
    }

    /**
     * Field markers recorded during the current session; as a set, touching the same field twice
     * counts once, and reset() empties it.
     */
    val touchedBy = HashSet<TouchedBy>()
    /**
     * Snapshot taken at the start of a session; it stays until reset(), so later setAlertStatus
     * calls cannot overwrite it.
     */
    private var alertInfoInitState: AlertsTelemetryHolder.AlertInfo? = null
    /**
     * Stays null until the first reset(); otherwise it is passed unchanged into every created
     * alert info.
     */
    private var editStartTime: Long? = null
    private val logger = PrefixedLogger2("AlertsTelemetryManager")


    /**
     * A deleted source wins over the session flag; otherwise true gives Active and false gives
     * Paused, while a null alert or a null flag leaves the result null.
     */
    fun alertStatus(alertInfo: Alert?): Status? {
        var status: Status? = null
        alertInfo?.let {
            status = if (OrderStatus.isDeleted(it.source)) Status.Deleted else when (it.isOutsideRth) {
                true -> Status.Active
                false -> Status.Paused
                else -> null
            }
        }

        return status
    }

    /**
     * Never returns null: only isStopLoss == true gives Active, and false, a null flag or a null
     * order all give Paused.
     */
    fun alertStatus(k_: AlertOrder?): Status {
        return if (k_?.isStopLoss == true) Status.Active else Status.Paused
    }

    /**
     * The reported current status comes from the initial snapshot, not from the alert passed in; a
     * null alert still sends an event, just without alert info.
     */
    fun sendAlertEvent(action: String, actionType: String?, alertInfo: Alert?, origin: String?, isAlertRemoved: Boolean?) {
        val aHolderAlertInfo = alertInfo?.let {
            val currentStatus = alertInfoInitState?.currentStatus
            val touchedBy = touchedBy.map { it.apiKey }
            AlertsTelemetryHolder.createAlertInfo(alertInfo, currentStatus, touchedBy, editStartTime)
        }

        sendAlertEvent(AlertsTelemetryHolder(action, actionType, origin, aHolderAlertInfo, isAlertRemoved))
    }

    fun sendAlertEvent(action: String, actionType: String?, alertInfo: Alert?, origin: String?) {
        sendAlertEvent(action, actionType, alertInfo, origin, null)
    }

    fun sendAlertEvent(action: String, origin: String?, typeOfOrder: AlertOrder?) {
        // The status may be null if no snapshot was captured since the last reset().
        val aHolderAlertInfo = AlertsTelemetryHolder.createAlertInfoForStatus(typeOfOrder, alertInfoInitState?.currentStatus)
        sendAlertEvent(AlertsTelemetryHolder(action, null, origin, aHolderAlertInfo))
    }

    fun setAlertStatus(alertInfo: Alert?) {
        // Only the first non-null call after reset() takes effect.
        if (alertInfo != null && alertInfoInitState == null) {
            alertInfoInitState = AlertsTelemetryHolder.createAlertInfo(alertInfo)
        }
    }

    fun setAlertStatus(typeOfOrder: AlertOrder?) {
        if (typeOfOrder != null && alertInfoInitState == null) {
            alertInfoInitState = AlertsTelemetryHolder.createAlertInfoForStatus(typeOfOrder, alertStatus(typeOfOrder).apiKey)
        }
    }

    fun sendAlertEvent(holder: AlertsTelemetryHolder) {
        Control.instance().parametersSink().submit(holder)
    }

    fun reset() {
        touchedBy.clear()
        alertInfoInitState = null
        // Starts the edit clock used as the session start in later events.
        editStartTime = System.currentTimeMillis()
        if (logger.isEnabled) {
            logger.log("reset")
        }
    }

    // Submits an event only when the alert differs from the state captured at the start of editing
    fun sendAlertEventIfNeeded(alert: Alert?, origin: String?, actionType: String?) {
        val aHolder = AlertsTelemetryHolder.createAlertInfo(alert)
        // A null snapshot never equals a built holder, so an alert with no captured initial state
        // always triggers an event; when matchesFields holds, the EditStatus key replaces the
        // caller's action type.
        if (!Objects.equals(aHolder, alertInfoInitState)) {
            val isEdit = aHolder.matchesFields(alertInfoInitState)
            sendAlertEvent("submit",
                    if (isEdit) ActionType.EditStatus.apiKey else actionType,
                    alert, origin)
        }
    }

    fun touchedBy(touched: TouchedBy) {
        // HashSet.add returns false for a duplicate, so only the first touch of each field is
        // logged.
        if (touchedBy.add(touched)) {
            if (logger.isEnabled) {
                logger.log("touchedBy $touched")
            }
        }
    }

}
