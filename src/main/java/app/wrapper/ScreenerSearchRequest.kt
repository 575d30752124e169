package app.wrapper

import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams

/**
 * Request for the add-criteria bottom sheet, carried by openAddCriteriaBottomSheetEvent; scope may
 * be null.
 */
class ScreenerSearchRequest(
    val selector: String,
    val locations: List<*>,
    val implicitFilters: List<*>,
    val scope: ScreenerCriteriaFragmentInitialSelectionParams?,
    val exactMatch: Boolean
)
