/*
 * Adds contracts to or removes them from the first local watchlist, and reports each outcome to
 * the UI through local broadcasts. For each contract, addToWatchlist asks WatchlistToCcpStorageMgr
 * to save that watchlist if needed. Its callback, handleWatchlistResult, then applies the change
 * and sends one of three actions (changed, unchanged or error), with the user message as a string
 * extra. AddToWatchlistResultBroadcastReceiver listens for exactly those actions and dispatches
 * each to its own callback, while the Simple subclass funnels all three into one handler. Nothing
 * is broadcast when the manager is null.
 */
package atws.impact.quotes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.attrs.SubscriptionMgr
import app.quote.QuotePersistentItem

import atws.app.R
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.LocalWatchlist

import config.ColorScheme

import contract.ContractSelector

import kotlin.jvm.internal.Ref

import session.ActiveSession

import utils.CommonUtils2

import resources.StringResources

internal object ImpactQuotesUtils {
    @JvmStatic
    fun addContractsToWatchlist(
        contractList: List<QuotePersistentItem>,
        quickAddToWatchlist: ContractSelector.QuickAddToWatchlist,
        broadcastManager: LocalBroadcastManager?,
    ) {
        // Each contract gets its own save-and-callback cycle, so receivers get one message per
        // contract rather than a combined summary.
        for (contractToAdd in contractList) {
            addToWatchlist(contractToAdd, quickAddToWatchlist, broadcastManager)
        }
    }

    private fun handleWatchlistResult(
        list: List<LocalWatchlist>,
        watchlist: ContractSelector.QuickAddToWatchlist,
        contract: QuotePersistentItem,
        ref: Ref.ObjectRef<Pair<Boolean, String>?>,
        broadcastManager: LocalBroadcastManager?,
    ) {
        // The caller has already checked that the list is non-empty, and only the first watchlist
        // is ever changed.
        val localWatchlist = list.first()
        val quotes = localWatchlist.quotes
        // REMOVE acts only when the contract is present. Otherwise ref stays null and the error
        // message is sent, not an unchanged one.
        if (watchlist == ContractSelector.QuickAddToWatchlist.REMOVE && ActiveSession.containsQuote(contract, quotes)) {
            ref.element = buildRemoveResult(contract, localWatchlist)
        }
        // For ADD, ref is still null here, because the REMOVE branch cannot have run. Any other
        // mode leaves ref null and ends in the error branch.
        if (watchlist == ContractSelector.QuickAddToWatchlist.ADD && ref.element == null) {
            ref.element = buildAddResult(contract, localWatchlist)
        }
        // The subscription flag is set whatever the outcome, including errors, and only if a
        // watchlist subscription exists.
        SubscriptionMgr.getWatchlistSubscription()?.selectionPending = true
        val resultMsg = ref.element
        // A first value of true means changed, and that broadcast waits for the persistent store.
        // False means unchanged, and null means error.
        if (resultMsg?.first == true) {
            notifyWatchlistChanged(resultMsg.second, broadcastManager)
        } else if (resultMsg != null) {
            broadcastMessage(IMPACT_QUOTES_UNCHANGED_WL_MESSAGE_ACTION, resultMsg.second, broadcastManager)
        } else {
            broadcastMessage(
                IMPACT_QUOTES_ERROR_MESSAGE_ACTION,
                StringResources.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION),
                broadcastManager
            )
        }
    }

    private fun sendWatchlistChanged(message: String, broadcastManager: LocalBroadcastManager?) {
        broadcastMessage(IMPACT_QUOTES_CHANGED_WL_MESSAGE_ACTION, message, broadcastManager)
    }

    private fun buildAddResult(
        contract: QuotePersistentItem,
        watchlist: LocalWatchlist,
    ): Pair<Boolean, String> {
        return when {
            // Capacity is checked before duplicates. With a limit of 50 and 50 quotes, 51 > 50, so
            // the full message wins even if the contract is already listed.
            watchlist.quotes.size + 1 > ColorScheme.maxWatchlistItems -> {
                Pair(
                    false,
                    StringResources.getString(R.string.IMPACT_ADD_WATCHLIST_FULL)
                )
            }

            ActiveSession.containsQuote(contract, watchlist.quotes) -> {
                val message = StringResources.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST)
                Pair(false, String.format(message, contract.displayName))
            }

            else -> {
                // The contract is appended straight into the watchlist's own quotes list before
                // the success message is built.
                watchlist.quotes.add(contract)
                val message = StringResources.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST)
                Pair(true, String.format(message, contract.displayName))
            }
        }
    }

    private fun addToWatchlist(
        contract: QuotePersistentItem,
        watchlist: ContractSelector.QuickAddToWatchlist,
        broadcastManager: LocalBroadcastManager?,
    ) {
        // Holds the operation result: success flag and the message for the user
        val ref = Ref.ObjectRef<Pair<Boolean, String>?>()
        // If the store or its watchlists are null, or the list is empty, nothing is changed and no
        // broadcast is sent, so receivers get no reply.
        ActiveSession.getPersistentStore()?.watchlists()?.let { list ->
            if (list.isNotEmpty()) {
                // Only the first watchlist is passed, and all handling runs inside the callback
                // after the save step.
                WatchlistToCcpStorageMgr.saveWatchlistsIfNeeded(listOf(list.first())) {
                    handleWatchlistResult(list, watchlist, contract, ref, broadcastManager)
                }
            }
        }
    }

    private fun notifyWatchlistChanged(message: String, broadcastManager: LocalBroadcastManager?) {
        // If the store is null, the changed message is dropped even though the watchlist was
        // already modified.
        ActiveSession.getPersistentStore()?.whenReady {
            sendWatchlistChanged(message, broadcastManager)
        }
    }

    private fun buildRemoveResult(contract: QuotePersistentItem, watchlist: LocalWatchlist): Pair<Boolean, String> {
        // Removal is delegated to ActiveSession, and the result always reports success with the
        // contract's display name.
        ActiveSession.removeFromWatchlist(contract, watchlist)
        val message = StringResources.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST)
        return Pair(true, String.format(message, contract.displayName))
    }

    /**
     * Sender and receiver share this extra key, so both sides must use the same constant.
     */
    private const val IMPACT_QUOTES_MESSAGE_EXTRA = "atws.impact.quotes.MESSAGE_EXTRA"
    private const val IMPACT_QUOTES_ERROR_MESSAGE_ACTION = "atws.impact.quotes.ERROR_ACTION"
    private const val IMPACT_QUOTES_CHANGED_WL_MESSAGE_ACTION = "atws.impact.quotes.WL_CHANGED_ACTION"
    private const val IMPACT_QUOTES_UNCHANGED_WL_MESSAGE_ACTION = "atws.impact.quotes.WL_UNCHANGED_ACTION"

    private fun broadcastMessage(messageAction: String, message: String, broadcastManager: LocalBroadcastManager?) {
        // With a null manager the message is silently discarded, but any watchlist change has
        // already been applied.
        if (broadcastManager != null) {
            val intent = Intent(messageAction).apply {
                putExtra(IMPACT_QUOTES_MESSAGE_EXTRA, message)
            }
            broadcastManager.sendBroadcast(intent)
        }
    }

    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {
        /**
         * The filter matches the three actions broadcastMessage sends, so other local broadcasts
         * never reach onReceive.
         */
        fun createIntentFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction(IMPACT_QUOTES_UNCHANGED_WL_MESSAGE_ACTION)
                addAction(IMPACT_QUOTES_CHANGED_WL_MESSAGE_ACTION)
                addAction(IMPACT_QUOTES_ERROR_MESSAGE_ACTION)
            }
        }

        /**
         * Registration and unregistration must use the same manager instance so that the receiver
         * is actually removed.
         */
        fun register(broadcastManager: LocalBroadcastManager) {
            broadcastManager.registerReceiver(this, createIntentFilter())
        }

        fun unregister(broadcastManager: LocalBroadcastManager) {
            broadcastManager.unregisterReceiver(this)
        }

        abstract fun onErrorMessage(message: String)

        abstract fun onChangedMessage(message: String)

        abstract fun onUnchangedMessage(message: String)

        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra(IMPACT_QUOTES_MESSAGE_EXTRA)
            // A missing intent or extra is logged and dropped, so no callback runs for it.
            if (message == null) {
                CommonUtils2.logError("AddToWL broadcast is received, but Message or the whole Intent is missing. It should not happen. Broadcast is dropped.")
                return
            }
            // Each action maps to exactly one abstract callback, and an unknown action is logged
            // rather than thrown.
            when (intent?.action) {
                IMPACT_QUOTES_ERROR_MESSAGE_ACTION -> onErrorMessage(message)
                IMPACT_QUOTES_CHANGED_WL_MESSAGE_ACTION -> onChangedMessage(message)
                IMPACT_QUOTES_UNCHANGED_WL_MESSAGE_ACTION -> onUnchangedMessage(message)
                else -> CommonUtils2.logError("AddToWL broadcast is received, with unknown action = ${intent?.action}. It should not happen. Broadcast is dropped.")
            }
        }
    }

    /**
     * This subclass suits screens that show every outcome the same way, for example as one toast.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver : AddToWatchlistResultBroadcastReceiver() {
        override fun onErrorMessage(message: String) {
            handleMessage(message)
        }

        override fun onChangedMessage(message: String) {
            handleMessage(message)
        }

        override fun onUnchangedMessage(message: String) {
            handleMessage(message)
        }

        abstract fun handleMessage(message: String)
    }
}
