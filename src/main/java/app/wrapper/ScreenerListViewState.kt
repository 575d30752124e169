/*
 * Holds the screener list UI state. The two item lists are fixed for each instance. Each nullable
 * var field carries an optional event payload, and because these fields are vars they can be set
 * or cleared on the same instance.
 */
package app.wrapper
import app.dialog4.Marker
import atws.activity.screenersv2.predefinedtab.IScreenerCriteriaPillItem
import atws.activity.screenersv2.predefinedtab.ISelectableScreenerItem

/**
 * As a data class, equals, hashCode and copy() include the mutable event fields, so setting one
 * changes how the instance compares.
 */
data class
ScreenerListViewState(
    val selectableScreenerItems: List<ISelectableScreenerItem>,
    val criteriaChips: List<IScreenerCriteriaPillItem>,
    var openContractSelectorEvent: ScreenerParamsHolder?,
    var openCriteriaScreenEvent: ScreenerCriteriaSearchRequest?,
    var openAddCriteriaBottomSheetEvent: ScreenerSearchRequest?,
    var openScreenerIndustrySelectorEvent: StringValue?,
    var openScreenerThemeSelectorEvent: NamedString?,
    var openSaveScreenerDialogEvent: SearchPrefill?,
    var subscriptionLogicSelectionChangedEvent: Marker?
)
