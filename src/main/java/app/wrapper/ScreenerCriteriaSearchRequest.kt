/*
 * Carries the arguments for opening a criteria screen, as held by
 * ScreenerListViewState.openCriteriaScreenEvent; the list fields are untyped (List<*>) and
 * initialSelection may be null.
 */
package app.wrapper

import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType

class ScreenerCriteriaSearchRequest(
    val screenerCode: String,
    val countryCode: List<*>,
    val filters: List<*>,
    val initialSelection: ScreenerCriteriaFragmentInitialSelectionParams?,
    val isLoadSearch: Boolean,
    val screenType: ScreenerCriteriaScreenType
)
