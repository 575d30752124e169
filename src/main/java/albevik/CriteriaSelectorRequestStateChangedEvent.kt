/*
 * Pairs a request state with criteria fragment parameters, which may be null.
 */
package albevik

import app.screener.criteria.ScreenerCriteriaFragmentParams
import utils.RequestState

class CriteriaSelectorRequestStateChangedEvent(
    val requestState: RequestState,
    val criteriaSelector: ScreenerCriteriaFragmentParams?,
)
