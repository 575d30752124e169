/*
 * Shares one account-data subscription per account among many listeners, each asking for its own
 * keys. addListener and removeListener post their work through AppFacade.runLater. There they
 * compare the requested fields and currency with what is already subscribed, and either hand over
 * cached data or replace the subscription. The subscribe callback merges each response into a
 * per-account cache and then passes the result to the listeners present at that moment.
 */
package orders

import control.Control
import utils.AppFacade
import utils.PrefixedLogger2

object AccountRelatedDataManager {

    private val logger = PrefixedLogger2(this::class.java.getSimpleName())

    /**
     * Listeners per account; an account's entry is removed when its last listener is removed.
     */
    private val accountToListenerSetMap = mutableMapOf<String, MutableSet<AccountRelatedDataListener>>()
    /**
     * Last non-null currency given for an account; it is sent with the subscribe request and
     * compared in addListener.
     */
    private val accountToCurrencyMap = mutableMapOf<String, String>()
    /**
     * Merged result of the responses since the last subscribe; unsubscribe drops it, so the next
     * subscription's first response is merged onto no earlier data.
     */
    private var accountToLastAccountRelatedData: MutableMap<String, AccountRelatedData> = mutableMapOf()

    private fun subscribe(account: String) {
        accountToListenerSetMap[account]?.let { listeners ->
            val fieldsHashset = LinkedHashSet<String>()
            // Settled cash is requested if any one listener asks for it.
            var sendSettledCash = false
            listeners.forEach {
                fieldsHashset.addAll(it.keys)
                sendSettledCash = sendSettledCash || it.sendSettledCash
            }
            AccountRequest.subscribe(fieldsHashset, account, accountToCurrencyMap[account], sendSettledCash).also {
                Control.getInstance().sendMessage(it, AccountRelatedDataCommand(object : AccountRelatedDataCallback {
                    override fun onSuccess(accountRelatedData: AccountRelatedData) {
                        AppFacade.runLater {
                            // Responses are merged onto the cached data rather than replacing it.
                            // The listener set is read at delivery time, so a listener added after
                            // the request was sent still gets this update.
                            AccountRelatedData.merge(accountToLastAccountRelatedData[account], accountRelatedData).let {
                                accountToLastAccountRelatedData[account] = it
                                accountToListenerSetMap[account]?.forEach { listener ->
                                    listener.processor.onSuccess(it)
                                }
                            }
                        }
                    }

                    override fun onFailure(reason: String) {
                        logger.warning("Failed to get account related data. Reason: $reason")
                        AppFacade.runLater {
                            accountToListenerSetMap[account]?.forEach { listener ->
                                listener.processor.onFailure(reason)
                            }
                        }
                    }
                }))
            }
        }
    }

    /**
     * Clears the account's cached data before sending the unsubscribe request, which
     * has no callback.
     */
    private fun unsubscribe(account: String) {
        accountToLastAccountRelatedData.remove(account)
        AccountRequest.unsubscribe(account).also {
            Control.getInstance().sendMessage(it, AccountRelatedDataCommand(null))
        }
    }

    fun addListener(account: String?, currency: String?, accountRelatedDataListener: AccountRelatedDataListener) {
        if (account == null) {
            return
        }
        AppFacade.runLater {
            var listenerHashset = accountToListenerSetMap[account]
            if (listenerHashset == null) {
                listenerHashset = mutableSetOf(accountRelatedDataListener)
                accountToListenerSetMap[account] = listenerHashset
            } else {
                listenerHashset.add(accountRelatedDataListener)
            }
            // fields already requested by the other listeners
            val fields = LinkedHashSet<String>()
            listenerHashset.forEach {
                if (it != accountRelatedDataListener) {
                    fields.addAll(it.keys)
                }
            }
            // addAll returns true only if the new listener brings at least one key that none of
            // the other listeners requested.
            val hasNewFields = fields.addAll(accountRelatedDataListener.keys)
            // A null currency never overwrites the stored one but still counts as a change: with
            // USD stored, passing null causes a resubscribe that still uses USD.
            val sameCurrency = accountToCurrencyMap[account] == currency
            currency?.let { accountToCurrencyMap[account] = currency }

            if (!hasNewFields && sameCurrency) {
                // nothing new to request: hand the cached data to the new listener
                accountToLastAccountRelatedData[account]?.let { accountRelatedDataListener.processor.onSuccess(it) }
            } else {
                // existing subscription is replaced by one with the extended fields list
                if (listenerHashset.size > 1) {
                    // With a single listener the set was just created, so there is no earlier
                    // subscription to cancel.
                    unsubscribe(account)
                }
                subscribe(account)
            }
        }
    }

    /**
     * Reads the cache directly without posting; returns null for a null account or for one with no
     * response yet.
     */
    fun getCachedAccountRelatedDataForAccount(account: String?) = account?.let { accountToLastAccountRelatedData[it] }

    fun removeListener(account: String?, accountRelatedDataListener: AccountRelatedDataListener) {
        if (account == null) {
            return
        }
        AppFacade.runLater {
            accountToListenerSetMap[account]?.let { listeners ->
                val fields = mutableSetOf<String>()
                // The union is built before removal, so removeAll below is true whenever any of
                // the removed listener's keys is in it, including keys that other listeners still
                // request.
                listeners.forEach { fields.addAll(it.keys) }

                listeners.remove(accountRelatedDataListener)
                if (listeners.isEmpty()) {
                    accountToListenerSetMap.remove(account)
                    accountToCurrencyMap.remove(account)
                    unsubscribe(account)
                } else {
                    // resubscribe when the removed listener had requested any of the fields
                    if (fields.removeAll(accountRelatedDataListener.keys)) {
                        unsubscribe(account)
                        subscribe(account)
                    }
                }
            }
        }
    }

    /**
     * Clears local state only; no unsubscribe request is sent.
     */
    fun reset() {
        AppFacade.runLater {
            accountToListenerSetMap.clear()
            accountToCurrencyMap.clear()
            accountToLastAccountRelatedData.clear()
        }
    }
}
