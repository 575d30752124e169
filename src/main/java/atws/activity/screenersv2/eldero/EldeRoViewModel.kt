package atws.activity.screenersv2.eldero

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.eldero.state.EldeRoViewState
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import selvetro.SelvetroManager
import utils.RequestState
import utils.StringCallback
import web.request.IdentifiedHash
import web.request.ScannerDescriptor

/**
 * Loads the user's saved screeners for the saved screeners page. A newly saved screener reloads
 * the list and scrolls it to the top, a changed or deleted one reloads it; a click on a screener
 * asks the page to open its table.
 */
class EldeRoViewModel(savedStateHandle: SavedStateHandle) : ViewModel(), SelvetroManager.SelvetroListener {

    private val _state = MutableStateFlow(
        EldeRoViewState(
            otherTabs = savedStateHandle.get<List<*>>("OTHER_SCREENER_TABS").orEmpty().map { it.toString() }
        )
    )
    val state: StateFlow<EldeRoViewState>
        get() = _state
    val currentState: EldeRoViewState
        get() = _state.value

    init {
        SelvetroManager.getInstance().addListener(this)
        load(showProgressBar = true)
    }

    /**
     * Without the progress bar the current list stays shown until the new one arrives.
     */
    fun load(showProgressBar: Boolean, scrollToTop: Boolean = false) {
        if (showProgressBar) {
            _state.value = currentState.copy(requestState = RequestState.Ongoing)
        }
        SelvetroManager.getInstance().requestSavedScreeners(object : StringCallback {
            override fun onResult(result: Any?) {
                val items = (result as List<*>).filterIsInstance<ScannerDescriptor>().map { SavedScreenerItem(it.id, it.name) }
                BaseUIUtil.runOnUiThread {
                    _state.value = currentState.copy(
                        list = items,
                        requestState = RequestState.Finished,
                        scrollToTopEvent = if (scrollToTop) EldeRoViewState.ScrollToTopEvent() else currentState.scrollToTopEvent
                    )
                }
            }

            override fun onError2(errorCode: String?) {
                BaseUIUtil.runOnUiThread { _state.value = currentState.copy(requestState = RequestState.Failed) }
            }
        })
    }

    fun onSavedScreenerClicked(item: SavedScreenerItem) {
        _state.value = currentState.copy(
            openSavedScreenerTableEvent = EldeRoViewState.OpenSavedScreenerTableEvent(item.getId(), item.name)
        )
    }

    /** The page opened the requested table. */
    fun clearError() {
        _state.value = currentState.copy(openSavedScreenerTableEvent = null)
    }

    /** The page scrolled to the top. */
    fun clearInfo() {
        _state.value = currentState.copy(scrollToTopEvent = null)
    }

    override fun onScreenerCreated(response: IdentifiedHash, newScreenerName: String) {
        BaseUIUtil.runOnUiThread { load(showProgressBar = false, scrollToTop = true) }
    }

    override fun onSavedScreenersChanged() {
        BaseUIUtil.runOnUiThread { load(showProgressBar = false) }
    }

    override fun onCleared() {
        SelvetroManager.getInstance().removeListener(this)
        super.onCleared()
    }
}
