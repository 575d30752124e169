package app.orders.conditionui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import atws.activity.orders.orderconditions.ConditionCellItem
import atws.activity.orders.orderconditions.IConditionItem
import atws.activity.orders.orderconditions.OrderConditionParam
import atws.activity.orders.orderconditions.UIOrderConditionParam
import atws.shared.conditions.ConditionUnitStringSource

/**
 * One kind of condition (of an order or an alert) as the condition cells show and edit it. A kind
 * names itself, its labels, the parameters it starts with and the result it gives; the input cell
 * of a kind without its own input takes no text and counts as filled.
 */
interface ConditionCellDelegate {

    /** The key of the kind on the wire. */
    fun key(): String

    fun iconResId(): Int

    fun availableConditionRowTitle(): String

    fun conditionCellItemHeader(): String

    fun itemViewType(): IConditionItem.ConditionItemType

    fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam

    fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam

    fun conditionCellItemInputLabel(): String? = null

    fun userMetricsHintText(): String? = null

    fun getConditionUnitStringSource(): ConditionUnitStringSource = ConditionUnitStringSource.NORMAL

    fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<InputFilter> = emptyList()

    fun getInputCellValue(param: UIOrderConditionParam): String = ""

    fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable = SpannableString("")

    fun hasGteLteSelector(): Boolean = false

    fun inputCellInputType(param: UIOrderConditionParam): Int = InputType.TYPE_NULL

    fun inputCellPlaceHolderText(param: UIOrderConditionParam): String? = null

    fun inputCellUnitString(): String? = null

    fun isInputCellFilled(param: UIOrderConditionParam): Boolean = true

    fun isReadyToDisplay(item: ConditionCellItem): Boolean = true

    fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {}

    fun supportsMarketDataInitialValue(): Boolean = false

    /** A kind's condition is on a contract picked in the search, unless the kind says it needs none. */
    fun toolSearchRequired(): Boolean = true

    fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean = false

    fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, hasSelectedLte: Boolean): ConditionCellItem =
        conditionCellItem

    /** Whether the kind may be used for the account. */
    fun allowed(accountOrAllocId: String): Boolean = true
}
