package app.wrapper

import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams

/**
 * Request for the add-criteria bottom sheet, carried by openAddCriteriaBottomSheetEvent; initialSelection may
 * be null.
 */
class ScreenerSearchRequest(
    val screenerCode: String,
    val countryCode: List<*>,
    val filters: List<*>,
    val initialSelection: ScreenerCriteriaFragmentInitialSelectionParams?,
    val showSearchResult: Boolean
)
