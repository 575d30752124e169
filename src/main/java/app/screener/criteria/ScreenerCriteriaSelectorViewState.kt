/*
 * Holds fixed tab, count and search-mode data for the criteria selector, plus four nullable event
 * fields. Because those fields are var, they can be cleared in place without copying the state.
 */
package app.screener.criteria

import app.reserved.RequestStateEvent

data class ScreenerCriteriaSelectorViewState(
  val activeCount: Int,
  val allActiveTabIndex: Int,
  val tabNameList: List<String>,
  val isInSearchMode: Boolean,
  var filtersUpdatedEvent: FiltersUpdatedEvent?,
  var openSearchPanelEvent: OpenSearchPanelEvent?,
  var attemptToAddCriteriaOverMaxLimitEvent: AttemptToAddCriteriaOverMaxLimitEvent?,
  var savingRequestStateChangedEvent: RequestStateEvent?,

  )
