/*
 * Holds what a saved-screener table screen shows: a title, the current request state and whether
 * the modify button appears. It also holds nullable one-off events for a toast, opening the
 * AlbeVik screen, delete and sort-save request changes, a delete warning dialog and a column sort
 * change. The event fields are vars, so a consumer can null one on the existing value after
 * handling it.
 */
package app.reserved

import screenerstate.ColumnSortChangedEvent
import utils.RequestState

data class SavedScreenerTableViewState(val title: String,
                                  val requestState: RequestState,

                                  val showModifyButton: Boolean,

                                  var displayToastEvent:         ToastEvent?,
                                  var openAlbeVikScreenEvent: AlbeVikEvent?,
                                  var deleteRequestStateChangedEvent: RequestStateEvent?,
                                  var savingNewColumnSortRequestStateChangedEvent: RequestStateEvent?,

                                  var showDeleteScreenerWarningDialogEvent: ReservedMarker?,
                                  var columnSortChangedEvent: ColumnSortChangedEvent?
)
