/*
 * Picks the criteria screen type and its localized title from a screener config.
 */
package atws.activity.screenersv2.criteria

import atws.app.R
import web.request.ScreenerConfig
import resources.StringResources

enum class ScreenerCriteriaScreenType(val title: String) {
    STANDARD(StringResources.getString(R.string.STANDARD_SCREENER)),
    MULTI_SORT(StringResources.getString(R.string.MULTI_SORT_SCREENER)),
    ;

    companion object {
        /**
         * A config with no factors is STANDARD; one or more factors gives MULTI_SORT.
         */
        fun fromDetailsResponse(detailsResponse: ScreenerConfig) = if (detailsResponse.factors.isEmpty()) STANDARD else MULTI_SORT
    }
}
