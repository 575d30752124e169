package app.wrapper

import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType

/**
 * Same fields as ScreenerSearchRequest, plus which criteria screen type to open.
 */
class ScreenerCriteriaSearchRequest(
    val selector: String,
    val locations: List<*>,
    val implicitFilters: List<*>,
    val scope: ScreenerCriteriaFragmentInitialSelectionParams?,
    val exactMatch: Boolean,
    val screenerCriteriaScreenType: ScreenerCriteriaScreenType
)
