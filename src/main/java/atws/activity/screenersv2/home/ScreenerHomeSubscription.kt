/*
 * Keeps the screener home screen's tab list, selected tab and tab name in a StateFlow that the UI
 * collects. Construction starts a metadata request. When it finishes, onRequestFinished builds a
 * "My selvetro" tab plus one tab per predefined category and picks the first selected tab.
 * Selvetro manager callbacks rename the selected tab, and selectTabByName moves the selection.
 * Lifecycle, message and handler calls are handed on to tabSubscriptionContainer.
 */
package atws.activity.screenersv2.home

import android.os.Parcelable
import atws.activity.base.BaseFragmentHost
import atws.activity.screenersv2.IScreenerPagerItem
import atws.activity.screenersv2.EldeRoPagerItem
import atws.activity.screenersv2.ScreenerListPagerItem
import atws.activity.screenersv2.criteria.ScreenerCriteriaSelectorLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.util.BaseUIUtil
import ui.callbacks.ActionHandler
import callbacks.DefaultViewCallbacks
import ui.callbacks.ViewCallbacks
import localization.LocalizedStrings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.parcelize.Parcelize
import screenerhome.ScreenerHomeState
import screenerhome.SelectedTabIndex
import screenerhome.SelectedTabName
import selvetro.request.ScannerMetadataRequest as ScreenerMetadataRequest
import selvetro.PredefinedSelvetro
import selvetro.SelvetroManager
import web.request.IdentifiedHash

class ScreenerHomeSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val tabSubscriptionContainer: ViewCallbacks = DefaultViewCallbacks(),
    private val params: Params
) : StateBoundSubscription(key), ViewCallbacks,
    SelvetroManager.SelvetroListener, ScreenerMetadataRequest.RequestListener {

    /**
     * Starts with all three fields null, so tabs and selectedTabIndex stay null until
     * onRequestFinished runs; outside code gets only the read-only view through state.
     */
    private val _state = MutableStateFlow(ScreenerHomeState(null, null, null))
    val state: StateFlow<ScreenerHomeState>
        get() = _state
    /**
     * The request is given this subscription as its listener, so its completion arrives at
     * onRequestFinished below.
     */
    val pager = ScreenerMetadataRequest(this)

    /**
     * Registers with the selvetro manager, resets criteria selection and starts the metadata
     * load. onRequestFinished then fills in the tabs.
     */
    init {
        SelvetroManager.getInstance().addListener(this)
        ScreenerCriteriaSelectorLogic.reset()
        pager.restart()
    }

    override fun onDetach(host: BaseFragmentHost?) {
        // Pairs with the addListener call in init, so selvetro callbacks such as onScreenerCreated
        // stop reaching this subscription once it is detached.
        SelvetroManager.getInstance().removeListener(this)
        super.onDetach(host)
    }

    override fun showMessage(newTabId: String) {
        tabSubscriptionContainer.showMessage(newTabId)
    }

    override fun onScreenerCreated(response: IdentifiedHash, newScreenerName: String) {
        // The state write is posted through BaseUIUtil.runOnUiThread, so the tab name changes on
        // the UI thread whatever thread delivers this callback.
        BaseUIUtil.runOnUiThread { setScreenerName(newScreenerName) }
    }

    private fun setScreenerName(screenerName: String) {
        // copy replaces only tabName and keeps tabs and selectedTabIndex as they are.
        _state.value = _state.value.copy(tabName = SelectedTabName(screenerName))
    }

    override fun onStart() {
        tabSubscriptionContainer.onStart()
    }

    override fun onStop() {
        tabSubscriptionContainer.onStop()
    }

    override fun onActivate() {
        onStop()
    }

    override fun onDeactivate() {
        onStart()
    }

    fun selectTabByName(tabName: String) {
        // If tabs is still null because metadata has not arrived, the elvis returns early.
        // Example: tabs [My selvetro, Stocks, ETFs] with "ETFs" gives index 2.
        val index = _state.value.tabs?.indexOfFirst { it.name == tabName } ?: return
        // A name that matches no tab leaves the current selection unchanged.
        if (index == -1) return
        _state.value = _state.value.copy(selectedTabIndex = SelectedTabIndex(index))
    }

    /**
     * Both clear functions call into the current state snapshot and never assign _state, so the
     * flow emits no new value from these calls.
     */
    fun clearCriteria() = _state.value.resetCriteria(null)

    fun clearResults() = _state.value.resetResults(null)

    override fun onRequestFinished() {
        // Metadata is read from the manager when the request finishes, with the same
        // DEFAULT_REQUEST_OPTIONS that ScreenerIndustrySubscription uses.
        val metaData: PredefinedSelvetro =
            SelvetroManager.getInstance().getPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS)

        // "My selvetro" tab first, then one tab per predefined category
        val tabs = mutableListOf<IScreenerPagerItem>().apply {
            add(EldeRoPagerItem(LocalizedStrings.getString(R.string.MY_SELVETRO)))
            addAll(metaData.allCategories().map { ScreenerListPagerItem(it.name()) })
        }

        // With openMySelvetroTabFirst this picks index 0 ("My selvetro"). Otherwise it picks the
        // first category tab, index 1. With no categories the second case finds no match, so
        // selectedTabIndex becomes null.
        val selectedTabIndex =
            tabs.indexOfFirst {
                it.itemType == if (params.openMySelvetroTabFirst)
                    IScreenerPagerItem.ItemType.SAVED_SELVETRO
                else
                    IScreenerPagerItem.ItemType.SCREENER_LIST
            }
                .takeIf { it != -1 }
                ?.let {
                    SelectedTabIndex(
                        it
                    )
                }

        // Tabs and selection are set in one copy, so collectors never see a new tab list paired
        // with an old index. tabName carries over unchanged.
        _state.value = _state.value.copy(
            tabs = tabs,
            selectedTabIndex = selectedTabIndex
        )
    }

    override fun setHandler(tabSubscription: ActionHandler) = tabSubscriptionContainer.setHandler(tabSubscription)

    override fun subscriptionName(): String? {
        return "ScreenerHomeFragmentSubscription"
    }

    /**
     * Parcelable so that the caller can pass it through a Bundle.
     */
    @Parcelize
    data class Params(val openMySelvetroTabFirst: Boolean) : Parcelable
}
