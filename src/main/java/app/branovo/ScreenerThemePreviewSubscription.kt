/*
 * Loads the preview for one screener theme. Construction restarts a ScannerMetadataRequest and
 * registers with SelvetroManager. When that metadata request finishes, loadPreview asks the
 * manager for the theme's parameters; a valid reply sets the request to Finished, publishes the
 * parameter string and starts the list view model, and an invalid reply or an error sets Failed,
 * which retryLoad can recover. Progress, result and save outcome are exposed as read-only states;
 * the manager listener is removed on detach, and the list refreshes on resume and unsubscribes on
 * pause.
 */
package app.branovo

import atws.activity.base.BaseFragmentHost
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.activity.screenersv2.list.FromThemeParametersParams
import atws.activity.screenersv2.list.ScreenerListSubscriptionLogic
import atws.activity.screenersv2.list.ScreenerListViewModel
import atws.activity.screenersv2.eldero.table.SavedScreenerTableSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.util.BaseUIUtil
import web.request.IdentifiedHash
import selvetro.request.ScannerMetadataRequest
import selvetro.ThemeParametersResponse as ScreenerDefinition
import selvetro.SelvetroManager
import state.ReadOnlyState
import state.StateFactory
import app.webdata.ThemeRequest
import utils.RequestState
import utils.StringCallback

class ScreenerThemePreviewSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: ScreenerThemeArgs
) : StateBoundSubscription(key), ScannerMetadataRequest.RequestListener, SelvetroManager.SelvetroListener {

    /**
     * Null before the first reply and while a request is in flight, then true or false from the
     * validity check; an error reply leaves it null.
     */
    var succeeded: Boolean? = null
        private set
    val listController: ScreenerListViewModel = ScreenerListViewModel(
        mdHourGlassState = ProgressState()
    )

    /**
     * Its completion callback, onRequestFinished, is what starts the first preview load.
     */
    val loader = ScannerMetadataRequest(this)

    /**
     * Moves Queued, then Ongoing, then Finished or Failed; retryLoad moves Failed back to Queued.
     */
    private val _requestState = StateFactory.createState<RequestState>(RequestState.Queued)
    private val _resultState = StateFactory.createState<String?>(null)
    private val _saveState = StateFactory.createState<SavedScreenerHolder?>(null)

    val requestState: ReadOnlyState<RequestState>
        get() = _requestState
    val resultState: ReadOnlyState<String?>
        get() = _resultState
    val saveState: ReadOnlyState<SavedScreenerHolder?>
        get() = _saveState

    /**
     * Work starts at construction, not on resume, so the metadata request is already running when
     * the host first shows the subscription.
     */
    init {
        loader.restart()
        SelvetroManager.getInstance().addListener(this)
    }

    override fun onDetach(host: BaseFragmentHost?) {
        SelvetroManager.getInstance().removeListener(this)
        super.onDetach(host)
    }

    /**
     * Any screener creation reported by the manager while attached is published; nothing ties the
     * response to this theme.
     */
    override fun onScreenerCreated(response: IdentifiedHash, newScreenerName: String) {
        val params = SavedScreenerTableSubscription.Params(
            savedScreenerId = response.id,
            savedScreenerName = newScreenerName
        )
        _saveState.value = SavedScreenerHolder(params)
    }

    override fun key(): String = "ScreenerThemePreviewSubscription"

    override fun onResume() {
        listController.refresh()
    }

    override fun onPause() {
        listController.unsubscribe()
    }

    override fun onRequestFinished() {
        loadPreview()
    }

    fun clearSaveState() {
        _saveState.value = null
    }

    fun loadPreview() {
        // Guards against overlapping requests only: Finished or Failed still lets a new request go
        // out.
        if (_requestState.value == RequestState.Ongoing) return
        _requestState.value = RequestState.Ongoing
        succeeded = null
        SelvetroManager.getInstance().requestThemeParameters(ThemeRequest(params.themeId), object : StringCallback {
            override fun onResult(value: Any?) {
                // The reply arrives as Any and is cast to the theme response, and all state
                // changes are posted to the UI thread.
                val result = value as ScreenerDefinition
                BaseUIUtil.runOnUiThread {
                    val success = ScreenerSelectionHelper.isValidResult(result)
                    succeeded = success
                    if (success) {
                        _requestState.value = RequestState.Finished
                        _resultState.value = result.parameters()
                        // No rows are preselected when the list is built from theme parameters
                        listController.start(
                            FromThemeParametersParams(
                                object : ScreenerListSubscriptionLogic.FactorsProvider {
                                    override val factors: List<Nothing> = emptyList()
                                },
                                listController,
                                result
                            ),
                            isActive(),
                            true
                        )
                    } else {
                        // Failed is the only state from which retryLoad will reload.
                        _requestState.value = RequestState.Failed
                    }
                }
            }

            override fun onError2(error: String?) {
                // Unlike an invalid reply, an error does not touch succeeded.
                BaseUIUtil.runOnUiThread { _requestState.value = RequestState.Failed }
            }
        })

    }

    /**
     * Example: Failed goes to Queued and then Ongoing inside loadPreview, while Finished, Queued
     * or Ongoing return here unchanged.
     */
    fun retryLoad() {
        if (_requestState.value != RequestState.Failed) return
        _requestState.value = RequestState.Queued
        loadPreview()
    }

}
