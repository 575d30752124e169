/*
 * Creates a named watchlist and publishes the outcome as a SaveResultEvent in a state flow.
 * addToWatchlist first validates the name, then saves it through WatchlistToCcpStorageMgr. On
 * success, control passes through the persistent store and then the UI thread; there the watchlist
 * pages are reloaded and a success message is posted. The inProgress flag drops calls while a save
 * is pending. It is reset on success, on error, and when no store exists. clearResult sets the
 * flow back to null.
 */
package app.watchlist.sheet

import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsHelper
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.util.BaseUIUtil
import state.MutableState
import state.StateFactory
import state.StateFlow
import app.attrs.SubscriptionMgr
import session.ActiveSession
import utils.StringCallback
import resources.StringResources

class NewWatchlistSubscription(
    subscriptionKey: SubscriptionKey,
    private val isAutoAdd: Boolean,
) : StateBoundSubscription(subscriptionKey) {

    /**
     * Read-only view of resultFlow, so only this class posts events.
     */
    val result: StateFlow<SaveResultEvent?> get() = resultFlow

    private val resultFlow: MutableState<SaveResultEvent?> = StateFactory.create(null)

    private var inProgress = false

    override fun onSubscribe() = Unit

    override fun onUnsubscribe() = Unit

    fun isAutoAdd() = isAutoAdd

    fun addToWatchlist(name: String?) {
        // Calls made while a save is pending are ignored. A validation failure posts an error
        // event without setting the flag.
        if (inProgress) return
        val errorMessage = AddToWatchlistsHelper.validateWatchlistName(name)
        if (errorMessage != null) {
            resultFlow.value = SaveResultEvent(errorMessage, false)
            return
        }
        inProgress = true
        WatchlistToCcpStorageMgr.saveWatchlist(name, object : StringCallback {
            override fun onResult(result: Any?) {
                val store = ActiveSession.getPersistentStore()
                if (store == null) {
                    // With no store, no event is posted; only the flag is reset, on the UI thread.
                    BaseUIUtil.runOnUiThread { inProgress = false }
                    return
                }
                store.execute {
                    addedOnUiThread(name)
                }
            }

            private fun addedOnUiThread(name: String?) = BaseUIUtil.runOnUiThread {
                showAddedResult(name)
            }

            private fun showAddedResult(name: String?) {
                // When a watchlist subscription exists, reloads its pages and marks a selection as
                // pending.
                SubscriptionMgr.getWatchlistSubscription()?.run {
                    reloadPagesInternal(false)
                    setSelectionPending(true)
                }
                // Fills the localized template with the entered name.
                resultFlow.value = SaveResultEvent(
                    StringResources.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_)
                        .format(name),
                    true,
                )
                inProgress = false
            }

            // Every error is reported as the name already being in use, and reason is not shown.
            override fun onError2(reason: String) {
                resultFlow.value = SaveResultEvent(
                    StringResources.getString(R.string.PAGE_NAME_ALREADY_USED),
                    false,
                )
                inProgress = false
            }
        }, false)
    }

    fun clearResult() {
        resultFlow.value = null
    }

    override fun getSubscriptionKey(): String = "NewWatchlistBottomSheetSubscription"
}
