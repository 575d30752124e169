/*
 * Backs the saved-screener table screen by keeping one view state in a StateFlow. As soon as it is
 * built, it loads the screener's details from SelvetroManager's cache or by request, and it starts
 * the list logic on them once they pass validation. Rename and delete requests go out through
 * SelvetroManager with callbacks that move to the UI thread before touching state. Most outcomes
 * reach the screen as one-shot event fields in the state, which the screen nulls again through the
 * clear methods. A rename and a delete never run together, because each checks both request states
 * before starting.
 */
package atws.activity.screenersv2.eldero.table

import android.os.Parcelable
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.activity.screenersv2.list.FromSavedScreenerDetailsParams
import atws.activity.screenersv2.list.ScreenerListSubscriptionLogic
import atws.activity.screenersv2.list.ScreenerListViewModel
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.util.BaseUIUtil
import kotlinx.parcelize.Parcelize
import albevik.AlbeVikParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import resources.StringResources
import web.request.BaseRequest
import web.request.DeleteRequest
import web.request.DeleteSavedScreenerResponse
import web.request.HashInfo
import web.request.PutRequest
import web.request.ScreenerConfig
import selvetro.SelvetroManager
import screenerstate.ColumnSortChangedEvent
import app.reserved.AlbeVikEvent
import app.reserved.RequestStateEvent
import app.reserved.ReservedMarker
import app.reserved.SavedScreenerTableViewState
import app.reserved.ToastEvent
import utils.RequestState
import utils.StringCallback

/**
 * Params pick the saved screener; its name is the title until loaded details replace it.
 */
class SavedScreenerTableSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: Params
) : StateBoundSubscription(key) {

    @Parcelize
    data class Params(
        val savedScreenerId: String,
        val savedScreenerName: String
    ) : Parcelable

    /**
     * Adapts a details request to StringCallback: both paths hop to the UI thread, a result is
     * cast to ScreenerConfig and passed to function, and an error sets the owner's requestState to
     * Failed.
     */
    class DetailsCallback(
        private val function: (ScreenerConfig) -> Unit,
        private val owner: SavedScreenerTableSubscription
    ) : StringCallback {
        override fun onError2(errorMessage: String?) = BaseUIUtil.runOnUiThread {
            markFailed(owner)
        }

        /**
         * The cast throws ClassCastException if the request delivers anything other than a
         * ScreenerConfig.
         */
        override fun onResult(result: Any) = onDetailsResult(result as ScreenerConfig)

        private fun onDetailsResult(result: ScreenerConfig) = BaseUIUtil.runOnUiThread {
            invokeDetails(function, result)
        }

        private fun invokeDetails(function: (ScreenerConfig) -> Unit, details: ScreenerConfig) {
            function(details)
        }

        private fun markFailed(owner: SavedScreenerTableSubscription) {
            owner.state.value = owner.state.value.copy(requestState = RequestState.Failed)
        }
    }

    /**
     * Starts Queued with no pending events and the modify button hidden, so the screen shows the
     * passed-in name until details load.
     */
    private val state: MutableStateFlow<SavedScreenerTableViewState> = MutableStateFlow(
        SavedScreenerTableViewState(
            title = params.savedScreenerName,
            requestState = RequestState.Queued,
            showModifyButton = false,
            displayToastEvent = null,
            openAlbeVikScreenEvent = null,
            deleteRequestStateChangedEvent = null,
            savingNewColumnSortRequestStateChangedEvent = null,
            showDeleteScreenerWarningDialogEvent = null,
            columnSortChangedEvent = null
        )
    )

    /**
     * Read-only view for the screen; only this class and its nested callback write the state.
     */
    val stateView: StateFlow<SavedScreenerTableViewState> = state

    /**
     * Each change the list reports puts a new ColumnSortChangedEvent instance into the state.
     */
    val listLogic = ScreenerListViewModel(
        mdHourGlassState = ProgressState(),
        listener = object : ScreenerListViewModel.ScreenerListener {
            override fun onChanged() {
                state.value = state.value.copy(columnSortChangedEvent = ColumnSortChangedEvent())
            }
        }
    )

    /**
     * Null until the first details arrive, then whether ScreenerSelectionHelper judged them valid.
     */
    var detailsLoaded: Boolean? = null
        private set
    /**
     * refreshState follows the delete request and renameState the update request; neither
     * operation starts while either one is Ongoing.
     */
    private var refreshState = RequestState.Queued
    private var renameState = RequestState.Queued

    init {
        loadDetails()
    }

    private fun loadDetails() {
        // Drops a second call while a load is in flight, e.g. reloadDetails tapped twice before
        // the callback returns.
        if (state.value.requestState == RequestState.Ongoing) return
        state.value = state.value.copy(requestState = RequestState.Ongoing)
        val onDetailsLoaded: (ScreenerConfig) -> Unit = { details ->
            onDetailsLoaded(details)
        }
        // Uses the cached details when present, otherwise requests them
        val cachedDetails = SelvetroManager.getInstance()
            .getCachedScreenerDetails(params.savedScreenerId)
        // A cache hit completes inside this call, so state goes from Ongoing straight to Finished
        // or Failed without waiting.
        if (cachedDetails != null) {
            onDetailsLoaded(cachedDetails)
            return
        }
        // Releases the list before a network fetch; showScreenerDetails starts it again once valid
        // details arrive.
        listLogic.release()
        SelvetroManager.getInstance().requestSavedScreenerDetails(
            BaseRequest(params.savedScreenerId),
            DetailsCallback(onDetailsLoaded, this)
        )
    }

    private fun onDetailsLoaded(details: ScreenerConfig) {
        detailsLoaded = ScreenerSelectionHelper.isValidScreener(details)
        // The title takes the loaded name even when the details fail validation.
        state.value = state.value.copy(title = details.name())
        if (detailsLoaded == true) {
            state.value = state.value.copy(requestState = RequestState.Finished, showModifyButton = true)
            showScreenerDetails(details)
            return
        }
        // Invalid details set Failed and do not start the list.
        state.value = state.value.copy(requestState = RequestState.Failed)
    }

    fun clearError() {
        // Nulls the rename event on the current state object in place; no new state value is
        // assigned, and the other clear methods work the same way on their own fields.
        state.value.savingNewColumnSortRequestStateChangedEvent = null
    }

    fun clearWarning() {
        state.value.showDeleteScreenerWarningDialogEvent = null
    }

    fun reloadDetails() = loadDetails()

    /**
     * Sends the name selected in the list as an update of the cached screener, and returns
     * silently if nothing is selected, the details are not cached, or a rename or delete is
     * Ongoing.
     */
    fun renameScreener() {
        val newName = listLogic.getSelectedScannerName() ?: return
        val details = SelvetroManager.getInstance()
            .getCachedScreenerDetails(params.savedScreenerId) ?: return
        if (refreshState == RequestState.Ongoing || renameState == RequestState.Ongoing) return

        // Marked Ongoing before the request so a repeat call stops at the guard above.
        setRenameState(RequestState.Ongoing)
        val callback = object : StringCallback {
            override fun onError2(errorMessage: String?) {
                BaseUIUtil.runOnUiThread { setRenameState(RequestState.Failed) }
            }

            override fun onResult(result: Any) = onRenameResult(result as HashInfo)

            private fun onRenameResult(result: HashInfo) {
                BaseUIUtil.runOnUiThread {
                    setRenameState(RequestState.Finished)
                    // The toast and title use the name read from the cached details before the
                    // request, then details reload.
                    onScreenerUpdated(details.name())
                }
            }
        }

        // Arguments are positional: id, cached name, selector, locations, the selected name, then
        // the cached filters and factors.
        SelvetroManager.getInstance().updateScreener(
            PutRequest(
                params.savedScreenerId,
                details.name(),
                details.getSelector(),
                details.getLocations(),
                newName,
                details.getFilters(),
                details.getFactors()
            ),
            callback
        )
    }

    /**
     * Each transition is wrapped in a fresh RequestStateEvent so the screen sees Ongoing, then
     * Finished or Failed.
     */
    private fun setRefreshState(state: RequestState) {
        refreshState = state
        this.state.value = this.state.value.copy(
            deleteRequestStateChangedEvent = RequestStateEvent(state)
        )
    }

    private fun setRenameState(state: RequestState) {
        renameState = state
        this.state.value = this.state.value.copy(
            savingNewColumnSortRequestStateChangedEvent = RequestStateEvent(renameState)
        )
    }

    fun clearDialog() {
        state.value.columnSortChangedEvent = null
    }

    /**
     * Deletes this saved screener, but with checkForRequiresRefresh true it only asks for the
     * warning dialog, so the delete goes out only on a call with false.
     */
    fun refreshScreener(checkForRequiresRefresh: Boolean) {
        if (renameState == RequestState.Ongoing || refreshState == RequestState.Ongoing) return
        // When set, only the warning dialog is shown and nothing is sent
        if (checkForRequiresRefresh) {
            state.value = state.value.copy(showDeleteScreenerWarningDialogEvent = ReservedMarker())
            return
        }

        setRefreshState(RequestState.Ongoing)
        SelvetroManager.getInstance().deleteScreener(
            DeleteRequest(params.savedScreenerId),
            object : StringCallback {
                override fun onError2(errorMessage: String?) {
                    BaseUIUtil.runOnUiThread { setRefreshState(RequestState.Failed) }
                }

                override fun onResult(result: Any) = onDeleteResult(result as DeleteSavedScreenerResponse)

                private fun onDeleteResult(result: DeleteSavedScreenerResponse) {
                    // The response body is not read; any result just marks the delete Finished.
                    BaseUIUtil.runOnUiThread { setRefreshState(RequestState.Finished) }
                }
            }
        )
    }

    fun clearNotice() {
        state.value.deleteRequestStateChangedEvent = null
    }

    /**
     * Hides the modify button until the reload below finishes; loadDetails proceeds unless a load
     * is already Ongoing.
     */
    fun onScreenerUpdated(updatedScreenerName: String) {
        val message = StringResources.getString(R.string.X_HAS_BEEN_UPDATED, updatedScreenerName)
        state.value = state.value.copy(
            title = updatedScreenerName,
            showModifyButton = false,
            displayToastEvent = ToastEvent(message)
        )
        loadDetails()
    }

    override fun getSubscriptionName(): String {
        return "SavedScreenerTableSubscription"
    }

    fun showSavedScreenerLink() {
        // Emits the open event only when details are cached, so it does nothing before a
        // successful load fills the cache.
        val details = SelvetroManager.getInstance().getCachedScreenerDetails(params.savedScreenerId)
        if (details != null) {
            state.value = state.value.copy(
                openAlbeVikScreenEvent = AlbeVikEvent(
                    params = AlbeVikParams(params.savedScreenerId)
                )
            )
        }
    }

    fun clearProgress() {
        state.value.openAlbeVikScreenEvent = null
    }

    /**
     * Feeds the loaded details to the list with an empty factors provider; listLogic serves as its
     * own viewport data holder, and isActive() reports whether this subscription is active now.
     */
    private fun showScreenerDetails(details: ScreenerConfig) {
        listLogic.start(
            FromSavedScreenerDetailsParams(
                customCriteriaDataProvider = EmptyScreenerListLogic(),
                viewPortDataHolder = listLogic,
                savedScreenerDetailsResponse = details
            ),
            isActive(),
            true
        )
    }

    /**
     * Refreshes the list on activation; onDeactivate unsubscribes it, so list data flows only
     * while active.
     */
    override fun onActivate() {
        listLogic.refresh()
    }

    override fun onDeactivate() {
        listLogic.unsubscribe()
    }

    /**
     * Always reports an empty factors list.
     */
    private class EmptyScreenerListLogic : ScreenerListSubscriptionLogic.FactorsProvider {
        override val factors: List<Nothing>
            get() = emptyList()
    }
}
