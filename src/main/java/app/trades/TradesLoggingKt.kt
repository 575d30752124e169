/*
 * Builds one JSON object per trades-screen event and sends it to Control.instance.parametersSink.
 * Each function starts a fresh object with a success flag: true for filtering, grouping, sorting
 * and a successful load, false plus an errorMessage for user cancellation, cancellation by code
 * and request errors. All but logRequestError also record dateRange. Nothing is returned and the
 * result of send is not checked.
 */
@file:JvmName("TradesLoggingKt")

package app.trades

import control.Control
import org.json.JSONArray
import org.json.JSONObject
import trades.FilteringField
import trades.GroupingField
import trades.SortingField

internal fun logFilteredTrades(dateRange: Int, filters: Map<FilteringField, Collection<*>>) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", true)
    parametersToSend.put("dateRange", dateRange)

    val filteringFieldJson = JSONObject()
    // Each filter field becomes a key named by its code, holding a JSON array of the chosen
    // values; a code repeated across fields keeps only the last, and an empty map gives an empty
    // filteringField object.
    filters.forEach { (field, value) -> filteringFieldJson.put(field.code, JSONArray(value)) }

    parametersToSend.put("filteringField", filteringFieldJson)

    Control.instance.parametersSink.send(parametersToSend)
}

internal fun logGroupedTrades(dateRange: Int, groupingFields: List<GroupingField>) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", true)
    parametersToSend.put("dateRange", dateRange)

    // Only the codes are sent, in list order, so grouping by [A, B] and by [B, A] give different
    // arrays.
    val groupingFieldsJson = JSONArray(groupingFields.map { it.code })

    parametersToSend.put("groupingField", groupingFieldsJson)

    Control.instance.parametersSink.send(parametersToSend)
}

internal fun logUserCancelledRequest(
    dateRange: Int,
    onlyFromCurrentAccount: Boolean,
    isDialogExplicitlyShown: Boolean,
    dimmedTimeoutWhenCancel: Long
) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", false)
    parametersToSend.put("errorMessage", "Get trades request is cancelled by user.")
    parametersToSend.put("dateRange", dateRange)
    parametersToSend.put("singleAccount", onlyFromCurrentAccount)
    parametersToSend.put("cancelShown", isDialogExplicitlyShown)
    // The timeout argument is stored as requestCancelTime here, as requestResponseTime on error or
    // success, and as requestLeaveTime when code cancels.
    parametersToSend.put("requestCancelTime", dimmedTimeoutWhenCancel)

    Control.instance.parametersSink.send(parametersToSend)
}

internal fun logRequestError(errorMessage: String, onlyFromCurrentAccount: Boolean,
                             dimmedTimeoutWhenCancel: Long) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", false)
    parametersToSend.put("errorMessage", errorMessage)
    parametersToSend.put("singleAccount", onlyFromCurrentAccount)
    parametersToSend.put("requestResponseTime", dimmedTimeoutWhenCancel)

    Control.instance.parametersSink.send(parametersToSend)

}

internal fun logCodeCancelledRequest(
    dateRange: Int,
    onlyFromCurrentAccount: Boolean,
    dimmedTimeoutWhenCancel: Long
) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", false)
    parametersToSend.put("errorMessage", "Get trades request is cancelled by code.")
    parametersToSend.put("dateRange", dateRange)
    parametersToSend.put("singleAccount", onlyFromCurrentAccount)
    parametersToSend.put("requestLeaveTime", dimmedTimeoutWhenCancel)

    Control.instance.parametersSink.send(parametersToSend)
}

internal fun logRequestSuccess(
    dateRange: Int,
    onlyFromCurrentAccount: Boolean,
    dimmedTimeoutWhenCancel: Long,
    tradesCount: Int,
    bodyLength: String?,
    isMore: Boolean
) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", true)
    parametersToSend.put("dateRange", dateRange)
    parametersToSend.put("singleAccount", onlyFromCurrentAccount)
    parametersToSend.put("requestResponseTime", dimmedTimeoutWhenCancel)
    parametersToSend.put("tradesCount", tradesCount)

    // contentLength is added only when bodyLength parses as an Int: "2048" gives 2048, while null,
    // "" or "2k" leave the key out and the event is still sent.
    bodyLength?.let {
        try {
            parametersToSend.put("contentLength", it.toInt())

        } catch (e: NumberFormatException) {
            //  ignore
        }
    }

    parametersToSend.put("hasMore", isMore)

    Control.instance.parametersSink.send(parametersToSend)
}

internal fun logSortingField(dateRange: Int, sortingField: SortingField) {
    val parametersToSend = JSONObject()
    parametersToSend.put("success", true)
    parametersToSend.put("dateRange", dateRange)
    parametersToSend.put("sortingField", sortingField.code)

    Control.instance.parametersSink.send(parametersToSend)
}
