/*
 * Holds what the order conditions screen renders: the contract id, the list of condition items,
 * mode flags and a set of nullable event fields.
 */
package atws.activity.orders.orderconditions

/**
 * Screen flags are vals, while list and the Event fields are vars that can be reassigned on the
 * same instance; equals and copy from the data class cover all of them.
 */
data class OrderConditionsViewState(
    val contractConidEx: String,
    val hasConditionCells: Boolean,
    var list: List<IConditionItem>,
    val isModifyMode: Boolean,
    val viewOnlyMode: Boolean,
    val startedWithEmptyList: Boolean,
    val isScreenReadyToDisplay: Boolean,
    var attemptToAddConditionOverMaxLimitEvent: OrderConditionsColors?,
    var showPriceTriggerSelectorEvent: TriggerMethodInfo?,
    var showDatePickerEvent: DateValue?,
    var showTimePickerEvent: TimeValue?,
    var showContractSearchEvent: ConditionTypeDescriptor?,
    var showDiscardConditionDialogEvent: ConditionItemHolder?,
    var closeSoftKeyboardEvent: OrderConditionsStrings?,
    var showNotAllCellsFilledErrorEvent: OrderConditionsUtils?,
    var showStandaloneLteTimeConditionErrorEvent: OrderConditionsFormat?,
    var showSelectedDateTimeOccurInThePastErrorEvent: OrderConditionsLayout?,
)
