/*
 * Classifies a screener config: an empty factor list gives STANDARD, anything else MULTI_SORT,
 * never UNKNOWN.
 */
package selvetro

import web.request.ScreenerConfig

enum class ScreenerType {
    STANDARD,
    MULTI_SORT,
    UNKNOWN
    ;

    companion object {
        fun fromResponse(detailsResponse: ScreenerConfig): ScreenerType = if (detailsResponse.factors.isEmpty()) STANDARD else MULTI_SORT
    }
}
