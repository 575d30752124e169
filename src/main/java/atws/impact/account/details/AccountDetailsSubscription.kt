/*
 * Subscribing sends one account_summary request as a JSON payload inside a "JP" message and keeps
 * the request id until a reply or an error comes back; unsubscribing cancels a request that is
 * still pending. A reply that parses into an AccountSummary is stored in summary and then posted
 * to the UI for the fragment if it is an AccountDetailsFragment. A missing or unparsable reply
 * leaves the previous summary in place.
 */
package atws.impact.account.details

import app.contracts.MessageForwarder
import app.fix.AlertMessage
import app.fix.FixMessage
import app.xml.tags.AlertFieldIds
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import control.Control
import org.json.JSONObject
import utils.CommonUtils2

/**
 * The details of the selected account (its balances, margin and the like, in sections), as a JSON
 * reply of the server. The last summary is kept for the screen to show again.
 */
internal class AccountDetailsSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    /**
     * Set only from a parsed reply: null until the first one, and subscribe never clears it, so
     * the last summary stays available after a resubscribe.
     */
    var summary: AccountSummary? = null
        private set

    /**
     * Non-null only while a request is in flight; both callbacks clear it, so unsubscribe after a
     * reply cancels nothing.
     */
    private var requestId: String? = null

    override fun subscribe() {
        val account = Control.getInstance().selectedAccount()?.accountId
        val request = JSONObject().put("T", "account_summary")
        // With no selected account the request goes out without acctId.
        if (account != null) {
            request.put("acctId", account)
        }
        val message = FixMessage("JP")
        message.addField(AlertFieldIds.JSON_PAYLOAD.create(request.toString()))
        requestId = Control.getInstance().sendMessage(message, MessageForwarder(object : MessageForwarder.MessageCallback {
            override fun onError(message: String?) {
                requestId = null
                CommonUtils2.logError("AccountDetailsSubscription: account summary request failed: $message")
            }

            override fun onResponse(response: JSONObject?, alert: AlertMessage?) {
                requestId = null
                val parsed = if (response != null) AccountSummary.parse(response) else null
                if (parsed != null) {
                    summary = parsed
                    // The fragment is read when the posted block runs, not when the reply arrives;
                    // if it is not an AccountDetailsFragment by then, the summary is only kept in
                    // summary.
                    postToUi { (fragment as? AccountDetailsFragment)?.showSummary(parsed) }
                }
            }
        }))
    }

    override fun unsubscribe() {
        requestId?.let {
            Control.getInstance().cancelRequest(it)
            requestId = null
        }
    }

    override fun getSubscriptionName(): String = "AccountDetailsSubscription"
}
