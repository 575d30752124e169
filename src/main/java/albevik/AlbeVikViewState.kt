/*
 * Snapshot of one screen's state: the item and criteria lists to show, an error flag, and nullable
 * event fields that can be reassigned after the state is built.
 */
package albevik

import app.wrapper.NamedString
import app.wrapper.StringValue
import atws.activity.screenersv2.criteria.IScreenerCriteriaItem as ScreenerCriteriaItem
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem

/**
 * Because this is a data class, equals and copy cover every field, including the mutable event
 * fields, so setting an event also changes equality with other states.
 */
data class AlbeVikViewState(
    val albeVikItems: List<IAlbeVikItem>,
    val screenerCriteriaItems: List<ScreenerCriteriaItem>,
    val isError: Boolean,
    var openScreenerIndustrySelectorEvent: StringValue?,
    var openScreenerThemeSelectorEvent: NamedString?,
    var openLocationSelectorEvent: OpenLocationSelectorEvent?,
    var showUniverseChangeWarningEvent: ShowUniverseChangeWarningEvent?,
    var savingRequestStateChangedEvent: SavingRequestStateChangedEvent?,
    var openCriteriaSelectorRequestStateChangedEvent: CriteriaSelectorRequestStateChangedEvent?,
    var addCriteriaPanelItemClickedEvent: AddCriteriaPanelItemClickedEvent?,
    var criteriaAdapterListenerChangedEvent: CriteriaAdapterListenerChangedEvent?,
    var showClearAllCriteriaWarningEvent: ClearAllCriteriaEvent?
)
