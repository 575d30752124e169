/*
 * Bridges a links lookup to the carbon offsets transaction history request. The first REST API
 * link's URL goes, with the stored context and account id, to CarbonOffsetsDataManager. A lookup
 * error or a missing URL reaches the StringCallback through onError2.
 */
package carbon.offsets

import android.content.Context
import app.logging.StringUtils
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import links.LinksRequestMessage
import utils.StringCallback

internal class TransactionHistoryLinksCallback(
    private val context: Context,
    private val accountId: String,
    private val callback: StringCallback
) : LinkAvailabilityListener {

    override fun onError(linkError: String?) {
        callback.onError2(linkError)
    }

    override fun onLinksReceived(links: MutableMap<String, MutableList<LinkInfo>>) {
        // Only the first link under the REST API key is read. A missing key or a null url makes
        // restApiUrl null and takes the error branch.
        var restApiUrl = links[LinksRequestMessage.REST_API.linkType().key()]?.get(0)?.url()
        if (StringUtils.isNotEmpty(restApiUrl)) {
            CarbonOffsetsDataManager.requestTransactionHistory(restApiUrl!!, context, accountId, callback)
        } else {
            callback.onError2("CarbonOffsetsDataManager: Could not get LinksRequestMessage.REST_API " +
                    "url for Carbon Offsets Transaction History request.")
        }
    }
}
