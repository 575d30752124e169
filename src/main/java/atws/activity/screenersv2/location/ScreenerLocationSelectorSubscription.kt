/*
 * Holds the location tree for one selector and turns it into a flat item list exposed as a state
 * flow. Trees are built once at construction, and nodes are indexed by location id for tap
 * handling. Every change rebuilds the whole list and replaces the state value.
 */
package atws.activity.screenersv2.location

import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetParams
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetResult
import locationselector.ScreenerLocationSelectorState
import selvetro.LocationKey
import selvetro.ScreenerHelper
import selvetro.SelvetroManager
import utils.TreeNode

class ScreenerLocationSelectorSubscription(
    key: BaseSubscription.SubscriptionKey,
    requestParams: ScreenerLocationSelectorBottomSheetParams,
) : StateBoundSubscription(key), LocationAdapter.LocationSelectionListener {
    private val itemsState = MutableStateFlow(ScreenerLocationSelectorState(emptyList()))
    /**
     * Index from location id to tree node; a later node with an id already seen replaces the
     * earlier one.
     */
    private val locationNodes = mutableMapOf<String, TreeNode<LocationKey.Location>>()
    private val rootNodes: List<TreeNode<LocationKey.Location>>

    init {
        rootNodes = SelvetroManager.getInstance().getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
            .getAssetClassBySelector(requestParams.selector)
            .locations().let {
                // The callback runs for each built node, filling locationNodes before the first
                // list is emitted.
                ScreenerHelper.buildLocationTrees(it, requestParams.selectedLocationList) { node ->
                    locationNodes[node.value.locationId] = node
                }
            }
        itemsState.value = itemsState.value.withItems(buildItems())
    }


    private fun buildItems(): List<ScreenerLocationItem> = mutableListOf<ScreenerLocationItem>().apply {
        rootNodes.forEach {
            addAll(it.mapTree(ScreenerLocationItem.Companion::fromNode))
        }
    }

    private fun refreshItems() {
        rootNodes.forEach {
            // Calls toggleChecked only on roots that are not checked yet, leaving checked roots
            // untouched.
            if (!it.isChecked) it.toggleChecked()
        }
        itemsState.value = itemsState.value.withItems(buildItems())
    }

    override fun onLocationSelected(locationCode: String) {
        // An unknown code changes no node, but the list is still rebuilt and re-emitted.
        locationNodes[locationCode]?.toggleChecked()
        itemsState.value = itemsState.value.withItems(buildItems())
    }

    override fun onUnsubscribe() { }

    override fun onSubscribe() { }

    /**
     * Collects checked ids from every indexed node, roots and descendants alike, in map insertion
     * order.
     */
    fun getSelectedCodes(): List<String> = locationNodes.values
        .mapNotNull { if (it.isChecked) it.value.locationId else null }

    fun getSelectionResult() = ScreenerLocationSelectorBottomSheetResult(getSelectedCodes())

    fun getItemsFlow(): StateFlow<ScreenerLocationSelectorState> = itemsState

    override fun getSubscriptionName(): String = "ScreenerLocationSelectorSubscription"

    fun refresh() = refreshItems()
}
