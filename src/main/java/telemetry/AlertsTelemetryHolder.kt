/*
 * Defines the Gson payloads for alert telemetry events and the factories that fill them from app
 * alerts. A caller builds an AlertInfo snapshot with createAlertInfo, or with
 * createAlertInfoForStatus when only the status change matters. It then wraps the snapshot in an
 * AlertsTelemetryHolder together with the action name. createAlertInfo derives elapsed time, days
 * active and the condition list, with buildConditions mapping each app condition to its API keys.
 * All factories share one companion date formatter.
 */
package telemetry

import app.alert.AlertOrder
import alerts.ConditionType
import com.google.gson.annotations.SerializedName
import app.logging.StringUtils
import control.Control
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import utils.DateUtils2

/**
 * Optional fields default to null, and Gson leaves null fields out of the JSON unless null
 * serialization is enabled.
 */
data class AlertsTelemetryHolder(
  @SerializedName("action") private val alertAction: String,
  @SerializedName("action_type") private val actionType: String? = null,
  @SerializedName("source") private val source: String? = null,
  @SerializedName("alert_info") private val alertInfo: AlertInfo? = null,
  @SerializedName("aborted") private val aborted: Boolean? = null
) {

  /**
   * typeId and triggerMethod hold API keys from AlertsTelemetryManager enums, not the raw app
   * keys.
   */
  data class AlertCondition(
    @SerializedName("type") private val typeId: String?,
    @SerializedName("conidex") private val conidex: String?,
    @SerializedName("contract_description") private val contractDescription: String?,
    @SerializedName("operator") private val operator: String?,
    @SerializedName("trigger_method") private val triggerMethod: String?,
    @SerializedName("value") private val value: String?,
    @SerializedName("time_zone") private val timeZone: String?
  )

  /**
   * Snapshot of one alert's settings and status; the last four fields describe list filtering,
   * sorting and batch counts.
   */
  data class AlertInfo(
    @SerializedName("duration") private val duration: Long? = null,
    @SerializedName("date") private val date: String? = null,
    @SerializedName("current_status") internal val currentStatus: String? = null,
    @SerializedName("prior_status") private val priorStatus: String? = null,
    @SerializedName("extended_hours") private val extendedHours: Boolean? = null,
    @SerializedName("repeatable") private val repeatable: Boolean? = null,
    @SerializedName("email") private val email: Boolean? = null,
    @SerializedName("email_note") private val emailNote: Boolean? = null,
    @SerializedName("match_global_account") private val matchGlobalAccount: Boolean? = null,
    @SerializedName("days_active") private val daysActive: Long? = null,
    @SerializedName("touched_by") private val touchedBy: List<String>? = null,
    @SerializedName("condition_list") private val conditionList: List<AlertCondition>? = null,
    @SerializedName("filtered") private val filtered: List<String>? = null,
    @SerializedName("sorted") private val sorted: String? = null,
    @SerializedName("alerts_submitted") private val alertsSubmitted: Int? = null,
    @SerializedName("alerts_updated") private val alertsUpdated: Int? = null
  ) {

    fun getCurrentStatus(): String? = currentStatus

    // A null other matches only when every field compared here is also null.
    fun matchesFields(other: AlertInfo?): Boolean =
      duration == other?.duration
        && date == other?.date
        && priorStatus == other?.priorStatus
        && extendedHours == other?.extendedHours
        && email == other?.email
        && emailNote == other?.emailNote
        && matchGlobalAccount == other?.matchGlobalAccount
        && daysActive == other?.daysActive
        && touchedBy == other?.touchedBy
        && conditionList == other?.conditionList
        && repeatable == other?.repeatable

    // With a null other this is true only when currentStatus is also null.
    fun matchesStatus(other: AlertInfo?): Boolean =
      currentStatus == other?.currentStatus

    // Equality ignores filtered, sorted, alertsSubmitted and alertsUpdated, so two
    // infos that differ only in those fields compare equal.
    override fun equals(other: Any?) =
      this === other || ((javaClass == other?.javaClass) && matchesStatus(other as AlertInfo) && matchesFields(other))
  }

  /**
   * action is declared in the body, so it is left out of the constructor and of the data-class
   * equals, hashCode and toString, but Gson still serializes it.
   */
  data class FilterAlertHolder(
    @SerializedName("action_type") private val actionType: List<String>?
  ) {
    /**
     * Every filter event reports the fixed action "filter".
     */
    @SerializedName("action") private val action: String = "filter"
  }

  companion object {
    /**
     * Dates come out as year/month/day separated by slashes, computed in US Eastern time with
     * daylight saving rather than the device zone.
     */
    private val dateFormat: DateFormat =
      SimpleDateFormat("yyyy/MM/dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("EST5EDT") }

    /**
     * Returns an empty list when the alert has no conditions, and skips conditions whose type is
     * null.
     */
    fun buildConditions(alertInfo: app.alert.AlertInfo) =
      mutableListOf<AlertCondition>().apply {
        alertInfo.conditions?.forEach { item ->
          val condition = item as app.alert.AlertInfo.Condition
          condition.type?.let { typeId ->
            val alertsConditionType = ConditionType.getByKey(typeId)
            // The type key becomes null when either enum lookup fails, and a contract description
            // equal to "UNKNOWN" in any letter case is sent as null.
            add(
              AlertCondition(
                typeId = AlertsTelemetryManager.ConditionType.entries.find { it.key == alertsConditionType?.key() }?.apiKey,
                conidex = condition.conidEx,
                contractDescription = if ("UNKNOWN".equals(condition.contractDescription, true)) null else condition.contractDescription,
                operator = condition.operator,
                triggerMethod = AlertsTelemetryManager.TriggerMethod.entries.find { it.key == condition.triggerMethod }?.apiKey,
                value = condition.value,
                timeZone = condition.timeZone
              )
            )
          }
        }
      }

    /**
     * Every argument is optional. With no alert, the alert-derived fields are null and email,
     * emailNote and matchGlobalAccount are false, but date is always today.
     */
    fun createAlertInfo(
      alert: app.alert.AlertInfo? = null,
      priorStatus: String? = null,
      touchedBy: List<String>? = null,
      timestamp: Long? = null
    ): AlertInfo {
      // Milliseconds elapsed since timestamp; a timestamp 1500 ms before now gives 1500.
      val duration = timestamp?.let { createdAt -> System.currentTimeMillis() - createdAt }
      // Compares the selected account's id with the alert's account id, and is false when there is
      // no alert.
      val matchesGlobalAccount = alert?.let { StringUtils.isEqual(Control.aInstance().selectedAccount?.accountId, it.accountId) } ?: false
      val note = alert?.note
      // The note text is parsed as the alert's creation time when it is not empty.
      val createdDate = if (StringUtils.isNotEmpty(note)) DateUtils2.parseTimestamp(note) else null
      // The absolute gap is truncated to whole days, so a creation time 36 hours away in either
      // direction gives 1.
      val daysActive = createdDate?.let { created -> TimeUnit.DAYS.convert(Math.abs(created.time - System.currentTimeMillis()), TimeUnit.MILLISECONDS) }
      val message = alert?.message

      return AlertInfo(
        duration = duration,
        date = dateFormat.format(Date()),
        currentStatus = AlertsTelemetryManager.alertStatus(alert)?.apiKey,
        priorStatus = priorStatus,
        extendedHours = alert?.isRecurring,
        repeatable = alert?.isActive,
        email = StringUtils.isNotEmpty(alert?.symbolFilter),
        // a placeholder message does not count as an e-mail note
        emailNote = StringUtils.isNotEmpty(message) && "\$MESSAGE\$" != message,
        matchGlobalAccount = matchesGlobalAccount,
        daysActive = daysActive,
        touchedBy = touchedBy,
        conditionList = alert?.let { buildConditions(it) }
      )
    }

    /**
     * Records only the current and prior status, leaving the other fields null so Gson omits them.
     */
    fun createAlertInfoForStatus(
      alertOrder: AlertOrder?,
      priorStatus: String?
    ) =
      AlertInfo(
        currentStatus = AlertsTelemetryManager.alertStatus(alertOrder).apiKey,
        priorStatus = priorStatus
      )
  }
}
