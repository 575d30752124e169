package carbon

import android.content.Context
import carbon.offsets.CarbonActivitySummaryLinksCallback
import links.LinksRequestMessage
import linkservice.LinksLoader
import utils.StringCallback

/**
 * The carbon offsets of an account, as the navigation menu shows them.
 */
class CarbonOffsets {
    companion object {
        /**
         * The tons of CO2 that the account offset in the year; the callback gets an OffsetAmount.
         * The address of the service comes from the REST API link.
         */
        @JvmStatic
        fun requestOffsets(context: Context, accountId: String, year: Int, callback: StringCallback) {
            LinksLoader.requestLinks(
                LinksRequestMessage.REST_API.linkType(),
                CarbonActivitySummaryLinksCallback(context, accountId, year, callback)
            )
        }
    }
}
