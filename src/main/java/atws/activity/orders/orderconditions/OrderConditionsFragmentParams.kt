/*
 * Carries the inputs of the order conditions screen as one Gson-serializable value. It holds the
 * current conditions and the available condition list as JSON strings, flags for cancellation,
 * outside trading hours, animations and modify mode, the account or allocation id, the contract
 * conidEx, and the order types allowed for cancellation.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key equals its property name, so renaming a property keeps the JSON key; the
 * alert fields default to null.
 */
data class OrderConditionsFragmentParams(
    @SerializedName("orderConditionsMessageJson") val orderConditionsMessageJson: String?,
    @SerializedName("availableConditionListJson") val availableConditionListJson: String,
    @SerializedName("isConditionalCancellationAllowed") val isConditionalCancellationAllowed: Boolean,
    @SerializedName("isOutsideTradingHoursAllowed") val isOutsideTradingHoursAllowed: Boolean,
    @SerializedName("timeInForceTokenDisplayName") val timeInForceTokenDisplayName: String,
    @SerializedName("useListAnimations") val useListAnimations: Boolean,
    @SerializedName("isModifyMode") val isModifyMode: Boolean,
    @SerializedName("selectedAccountOrAllocId") val selectedAccountOrAllocId: String,
    @SerializedName("contractConidEx") val contractConidEx: String,
    @SerializedName("cancelIfSupportedOrderTypeDisplayNames") val cancelIfSupportedOrderTypeDisplayNames: List<String>,
    @SerializedName("alertSource") val alertSource: String? = null,
    @SerializedName("alertActionType") val alertActionType: String? = null,
    /** Shows the conditions without letting them be edited; no caller sets it yet. */
    @SerializedName("viewOnlyMode") val viewOnlyMode: Boolean = false
)
