/*
 * Holds the view state for one predefined screener category tab. The constructor builds a
 * selectable item for each scanner in the category, plus an optional industries item and an
 * optional themes item, and creates a PredefinedTabController that does the list work. Listener
 * callbacks update selectableItems and screenerCriteriaList, then publish a copy of
 * ScreenerListViewState through the MutableState. Navigation requests are one-shot event fields in
 * that state, and the clear and reset methods null them out after the view has handled them.
 * Criteria changes pause the controller's currentWrapper.
 */
package atws.activity.screenersv2.predefinedtab

import atws.activity.screenersv2.criteria.ScreenerCriteriaInitialSelectionItem
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import atws.activity.screenersv2.industry.ScreenerIndustrySubscription
import atws.activity.screenersv2.list.ScreenerFilter
import atws.activity.screenersv2.list.ScreenerListSubscriptionLogic
import atws.activity.screenersv2.list.ScreenerListViewModel
import atws.activity.screenersv2.theme.ScreenerThemeSelectorSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseClient
import ui.callbacks.ActionHandler
import ui.callbacks.ViewCallbacks
import contractselector.ContractSelectorSubscriptionParams
import app.watchlist.contractselector.WatchlistContractSelectorParams
import resources.StringResources
import app.screener.criteria.ScreenerCriteria
import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams
import selvetro.SelvetroManager
import state.MutableState
import state.ObservableState
import state.StateFactory
import utils.RequestState
import app.dialog4.Marker
import app.wrapper.NamedString
import app.wrapper.ScreenerCriteriaSearchRequest
import app.wrapper.ScreenerListViewState
import app.wrapper.ScreenerParamsHolder
import app.wrapper.ScreenerSearchRequest
import app.wrapper.SearchPrefill
import app.wrapper.StringValue

/**
 * Subscription for a predefined screener category tab: keeps the category's selectable
 * selvetro, the "more industries"/"more themes" items and the criteria chips.
 */
class ScreenerTabPredefined(
    subscriptionKey: BaseSubscription.SubscriptionKey,
    private val categoryName: String,
    tabSubscriptionContainer: ViewCallbacks,
) : StateBoundSubscription(subscriptionKey),
    SelectableScreenerAdapter.ScreenerSelectionListener,
    CriteriaPillAdapter.CriteriaPillListener,
    ScreenerListSubscriptionLogic.FactorsProvider,
    ActionHandler,
    PredefinedTabController.ScreenerSelectionListener {

    /**
     * Holds the filterValue of the last theme result. updateSelectedItem compares it with a new
     * result to skip repeats, and resetPreviousSelection sets it to null.
     */
    private var selectedTheme: String? = null
    /**
     * Holds the filterValue of the last industry result, used the same way as selectedTheme.
     */
    private var selectedIndustry: String? = null
    /**
     * Stays null until updateCriteria runs, and while it is null, tapping a criteria chip does
     * nothing.
     */
    private var screenType: ScreenerCriteriaScreenType? = null
    /**
     * Insertion order sets the order of the displayed list: scanners first, then industries, then
     * themes. A repeated key keeps its first position but takes the later value.
     */
    val selectableItems = LinkedHashMap<String, ISelectableScreenerItem>()
    val addCriteriaItem: AddCriteriaPillItem = AddCriteriaPillItem("add_criteria")
    /**
     * updateCriteria replaces this list as a whole, while onCriteriaAction and clearCriteria
     * change it in place.
     */
    var screenerCriteriaList: MutableList<ScreenerCriteria> = mutableListOf()

    /**
     * Set in init to the first scanner's name. A category with no scanners leaves it unset, and
     * reading it then throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedScreenerItemId: String
    val screenerList: PredefinedTabController
    /**
     * Returns the live list reference, so in-place removals and clears show up without reassigning
     * anything.
     */
    override val factors: List<ScreenerCriteria>
        get() = screenerCriteriaList
    override fun subscriptionName(): String = "ScreenerListSubscription"

    override fun getLabel(): String = categoryName

    private val state: MutableState<ScreenerListViewState>

    init {
        // Throws NullPointerException through the !! below if no category's name equals
        // categoryName.
        val selvetroManager = SelvetroManager.getInstance()
        val category = selvetroManager
            .getPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS).allCategories()
            .firstOrNull { it.name() == categoryName }!!

        val metaDataItems = category.scanners()

        // Only index 0 starts selected, so exactly one scanner is selected when the category has
        // any scanners.
        metaDataItems.forEachIndexed { index, scanner ->
            val screenerId = scanner.name()
            selectableItems[screenerId] = SelectableScreenerItem(
                id = screenerId,
                name = screenerId,
                isMoreItem = false,
                isSelected = index == 0
            ).also { item ->
                if (item.isSelected) selectedScreenerItemId = screenerId
            }
        }

        // The industries item exists only when the category reports moreSectors. Its label starts
        // as the generic INDUSTRIES string and is restored to it by resetPreviousSelection.
        category.moreSectors()?.let {
            val name = StringResources.getString(R.string.INDUSTRIES)
            selectableItems[MORE_INDUSTRIES_ITEM_ID] =
                SelectableScreenerItem(
                    MORE_INDUSTRIES_ITEM_ID,
                    name,
                    isMoreItem = true,
                    isSelected = false
                )
        }
        // The themes item needs both the custom metadata flag and non-null moreThemes.
        if (selvetroManager.isCustomMetaDataEnabled && category.moreThemes() != null) {
            val name = StringResources.getString(R.string.THEMES)
            selectableItems[MORE_THEMES_ITEM_ID] =
                SelectableScreenerItem(
                    MORE_THEMES_ITEM_ID,
                    name,
                    isMoreItem = true,
                    isSelected = false
                )
        }

        // The controller receives the same scanners and extras plus the initially selected id,
        // which keeps its selection in step with this tab's items.
        screenerList = PredefinedTabController(
            metaDataItems,
            category.moreSectors(),
            category.moreThemes(),
            this,
            selvetroManager.isCustomMetaDataEnabled,
            selectedScreenerItemId,
            ProgressState(),
            this
        )

        // buildItemList needs selectableItems filled first. The chips start with only the
        // add-criteria pill.
        state = StateFactory.create(
            ScreenerListViewState(
                selectableScreenerItems = buildItemList(),
                criteriaChips = listOf(addCriteriaItem),
                openContractSelectorEvent = null,
                openCriteriaScreenEvent = null,
                openAddCriteriaBottomSheetEvent = null,
                openScreenerIndustrySelectorEvent = null,
                openScreenerThemeSelectorEvent = null,
                openSaveScreenerDialogEvent = null,
                subscriptionLogicSelectionChangedEvent = null
            )
        )
        // Runs after state exists, so any callback triggered from the refresh can read and copy
        // it.
        screenerList.refresh()

        // Registered last, after screenerList exists, because onClick and onDismiss call into it.
        tabSubscriptionContainer.setHandler(this)
    }

    override fun onClick() {
        screenerList.activate()
    }

    override fun onDismiss() {
        screenerList.deactivate()
    }

    override fun onSubscriptionStart() {}

    override fun onSubscriptionEnd() {}

    /**
     * A close click removes the criterion by filterId from both the list and the chips. The chip
     * ids are filterIds, as set in updateCriteria.
     */
    override fun onCriteriaAction(id: String, isClosedClicked: Boolean) {
        if (isClosedClicked) {
            screenerCriteriaList.removeIf { it.filterId == id }
            screenerList.currentWrapper.pause()
            state.value = state.value.copy(
                criteriaChips = state.value.criteriaChips.toMutableList().apply {
                    removeIf { it.id == id }
                }
            )
        } else {
            // Otherwise it opens the criteria screen, but silently returns when there is no
            // selector code or no screenType yet.
            val firstSelectorCode = screenerList.firstSelectorCode ?: return
            val screenType = screenType ?: return

            state.value = state.value.copy(
                openCriteriaScreenEvent = ScreenerCriteriaSearchRequest(
                    screenerCode = firstSelectorCode,
                    countryCode = screenerList.locationCodes,
                    filters = screenerList.filterItems,
                    initialSelection = if (screenerCriteriaList.isEmpty()) null else
                        ScreenerCriteriaFragmentInitialSelectionParams(
                            screenerCriteriaList = screenerCriteriaList.map {
                                ScreenerCriteriaInitialSelectionItem.fromCriteria(it)
                            }
                        ),
                    isLoadSearch = true,
                    screenType = screenType
                )
            )
        }
    }

    /**
     * Unlike onCriteriaAction, this does not need screenType. initialSelection is null when there
     * are no criteria; otherwise each criterion is mapped to an initial selection item.
     */
    override fun onAddCriteriaRequested() {
        val screenerCode = screenerList.firstSelectorCode ?: return
        state.value = state.value.copy(
            openAddCriteriaBottomSheetEvent = ScreenerSearchRequest(
                screenerCode = screenerCode,
                countryCode = screenerList.locationCodes,
                filters = screenerList.filterItems,
                initialSelection = if (screenerCriteriaList.isEmpty()) null else
                    ScreenerCriteriaFragmentInitialSelectionParams(
                        screenerCriteriaList = screenerCriteriaList.map {
                            ScreenerCriteriaInitialSelectionItem.fromCriteria(it)
                        }
                    ),
                showSearchResult = screenerList.isScreenerEnabled
            )
        )
    }

    override fun onScreenerSelected(id: String) {
        when (id) {
            // Passes the current industry value, which may be null, to the selector.
            MORE_INDUSTRIES_ITEM_ID -> {
                state.value = state.value.copy(
                    openScreenerIndustrySelectorEvent = selectedIndustry.let { StringValue(it) }
                )
            }

            MORE_THEMES_ITEM_ID -> {
                // Dismiss the new label
                BaseClient.getInstance()
                    .getFeatureHints()
                    .markShown("SCREENER_PREDEFINED_TABS_THEME_NEW_LABEL")

                state.value = state.value.copy(
                    selectableScreenerItems = buildItemList(),
                    openScreenerThemeSelectorEvent = selectedTheme.let { NamedString(it) }
                )
            }
            else -> {
                // Reselecting the current scanner is a no-op. Switching away from industries or
                // themes restores that item's default label and clears its stored value.
                if (selectedScreenerItemId == id) return

                resetPreviousSelection()
                selectedScreenerItemId = id
                // In this branch the id is a scanner name, so the entry is a
                // SelectableScreenerItem created in init.
                val item = selectableItems[id] as SelectableScreenerItem
                selectableItems[id] = item.copy(isSelected = true)
                state.value = state.value.copy(
                    selectableScreenerItems = buildItemList(),
                )
                // The controller is told after the new state has been published.
                screenerList.selectScreener(id)
            }
        }
    }

    /**
     * This overload comes from the controller. clearNavigation resets the Marker it sets.
     */
    override fun onScreenerSelected() {
        state.value = state.value.copy(subscriptionLogicSelectionChangedEvent = Marker())
    }

    /**
     * Rebuilds the chips from scratch with the add pill first. For criteria A and B the chips
     * become [add, A, B].
     */
    fun updateCriteria(newScreenerCriteriaList: List<ScreenerCriteria>, screenTypeCriteriaWasChangedFrom: ScreenerCriteriaScreenType) {
        screenType = screenTypeCriteriaWasChangedFrom
        screenerCriteriaList = newScreenerCriteriaList.toMutableList()
        screenerList.currentWrapper.pause()

        state.value = state.value.copy(
            criteriaChips = mutableListOf<IScreenerCriteriaPillItem>().apply {
                add(addCriteriaItem)
                addAll(newScreenerCriteriaList.map {
                    CriteriaPillItem(
                        id = it.filterId,
                        name = it.filterName
                    )
                })
            }
        )
    }

    /**
     * When itemId is already selected and the value is unchanged, it returns without running the
     * callback or publishing. When itemId is already selected with a new value, only the label
     * changes. When another item was selected, that item is reset first, so the callback runs
     * after resetPreviousSelection has nulled the stored value and can set the new one.
     */
    private fun updateSelectedItem(newName: String, oldValue: String?, newValue: String?, itemId: String, onSelectionUpdated: () -> Unit) {
        if (selectedScreenerItemId == itemId) {
            if (oldValue == newValue) return
            val item = (selectableItems[itemId] as SelectableScreenerItem).copy(name = newName)
            selectableItems[itemId] = item
        } else {
            resetPreviousSelection()
            selectedScreenerItemId = itemId
            val item = (selectableItems[itemId] as SelectableScreenerItem).copy(name = newName, isSelected = true)
            selectableItems[itemId] = item
        }

        onSelectionUpdated.invoke()

        state.value = state.value.copy(
            selectableScreenerItems = buildItemList()
        )
    }

    fun onIndustrySelected(screenerIndustrySelectorResult: ScreenerIndustrySubscription.Result) {
        updateSelectedItem(
            screenerIndustrySelectorResult.filterDisplayName,
            selectedIndustry,
            screenerIndustrySelectorResult.filterValue,
            MORE_INDUSTRIES_ITEM_ID
        ) {
            // Order matters: add the filter, switch the controller, then store the value compared
            // on the next selection.
            screenerList.addIndustryFilter(
                ScreenerFilter(
                    screenerIndustrySelectorResult.filterCode,
                    screenerIndustrySelectorResult.filterValue
                )
            )
            screenerList.selectMoreIndustries()
            selectedIndustry = screenerIndustrySelectorResult.filterValue
        }
    }

    fun onThemeSelected(screenerThemeSelectorResult: ScreenerThemeSelectorSubscription.Result) {
        updateSelectedItem(
            requireNotNull(screenerThemeSelectorResult.singleSelectionFilterDisplayName),
            selectedTheme,
            screenerThemeSelectorResult.filterValue,
            MORE_THEMES_ITEM_ID
        ) {
            screenerList.addThemeFilter(
                ScreenerFilter(
                    screenerThemeSelectorResult.filterCode,
                    screenerThemeSelectorResult.filterValue
                )
            )
            screenerList.selectMoreThemes()
            selectedTheme = screenerThemeSelectorResult.filterValue
        }
    }

    /**
     * Sets openAddCriteriaBottomSheetEvent to null on the current state object in place, without
     * assigning a new state value.
     */
    fun resetCriteriaDialog() {
        state.value.openAddCriteriaBottomSheetEvent = null
    }

    /**
     * Sets openContractSelectorEvent to null in place.
     */
    fun clearCriteriaError() {
        state.value.openContractSelectorEvent = null
    }

    /**
     * Sets openCriteriaScreenEvent to null in place.
     */
    fun clearLoadError() {
        state.value.openCriteriaScreenEvent = null
    }

    /**
     * Sets openSaveScreenerDialogEvent to null in place.
     */
    fun clearSaveError() {
        state.value.openSaveScreenerDialogEvent = null
    }

    /**
     * Sets openScreenerIndustrySelectorEvent to null in place.
     */
    fun clearDeleteError() {
        state.value.openScreenerIndustrySelectorEvent = null
    }

    /**
     * Sets openScreenerThemeSelectorEvent to null in place.
     */
    fun clearRefreshError() {
        state.value.openScreenerThemeSelectorEvent = null
    }

    fun updateSelectedItemState() {
        // Prefills the save dialog only when the current request has Finished. For industries or
        // themes the prefill is the chosen filter's display name, not the generic label.
        if (screenerList.currentWrapper.getCurrentRequestState() != RequestState.Finished) return
        val selectedItem =
            state.value.selectableScreenerItems.firstOrNull { item -> item.id == selectedScreenerItemId }
                ?: return
        val screenerName = (selectedItem as SelectableScreenerItem).name

        state.value = state.value.copy(openSaveScreenerDialogEvent = SearchPrefill(screenerName))
    }

    fun clearNavigation() {
        state.value.subscriptionLogicSelectionChangedEvent = null
    }

    /**
     * Requires selectedScreenerItemId to be set. It clears the stored industry or theme value, so
     * choosing that same value again later is not skipped by updateSelectedItem.
     */
    fun resetPreviousSelection() {
        val item = selectableItems[selectedScreenerItemId] as SelectableScreenerItem
        if (selectedScreenerItemId == MORE_INDUSTRIES_ITEM_ID) {
            selectedIndustry = null
            val newName = StringResources.getString(R.string.INDUSTRIES)
            selectableItems[selectedScreenerItemId] = item.copy(name = newName, isSelected = false)
        } else if (selectedScreenerItemId == MORE_THEMES_ITEM_ID) {
            selectedTheme = null
            val newName = StringResources.getString(R.string.THEMES)
            selectableItems[selectedScreenerItemId] = item.copy(name = newName, isSelected = false)
        } else {
            selectableItems[selectedScreenerItemId] = item.copy(isSelected = false)
        }
    }

    /**
     * Forwards the search text to whichever wrapper the controller currently holds.
     */
    fun applySearch(searchString: String?) {
        screenerList.currentWrapper.search(searchString)
    }

    /**
     * Rebuilds the list so changes to the feature hint are picked up.
     */
    fun refreshItems() {
        state.value = state.value.copy(
            selectableScreenerItems = buildItemList()
        )
    }

    // region Expose internal state
    fun getState(): ObservableState<ScreenerListViewState> = state
    fun getSubscription(): ScreenerListViewModel {
        return screenerList.currentWrapper
    }

    fun updateCriteriaResults() {
        // Publishes a contract selector event only when the wrapper returns contracts; a null
        // result leaves the state unchanged.
        screenerList.currentWrapper.getContracts()?.let {
            state.value = state.value.copy(
                openContractSelectorEvent = ScreenerParamsHolder(
                    WatchlistContractSelectorParams(
                        ContractSelectorSubscriptionParams(it),
                        null
                    )
                )
            )
        } ?: return
    }
    // endregion

    // region Build item list
    private fun buildItemList(): MutableList<ISelectableScreenerItem> {
        // The new label goes right after the themes item while the hint should still show.
        // Example: [S1, S2, Industries, Themes, new_label].
        val items = mutableListOf<ISelectableScreenerItem>()

        for (item in selectableItems.values) {
            items.add(item)
            if (item.id == MORE_THEMES_ITEM_ID) {
                if (BaseClient.getInstance().getFeatureHints().shouldShow("SCREENER_PREDEFINED_TABS_THEME_NEW_LABEL")) {
                    items.add(NewLabelItem(id = "new_label"))
                }
            }
        }
        return items
    }
    // endregion

    fun getStateValue(): ScreenerListViewState {
        return state.value
    }

    /**
     * Clears the list in place so factors sees the empty list, and resets the chips to only the
     * add pill.
     */
    fun clearCriteria() {
        screenerCriteriaList.clear()
        screenerList.currentWrapper.pause()
        state.value = state.value.copy(
            criteriaChips = listOf(addCriteriaItem)
        )
    }

    companion object {
        /**
         * These ids are also map keys in selectableItems and are matched first in
         * onScreenerSelected.
         */
        private const val MORE_INDUSTRIES_ITEM_ID = "MORE_INDUSTRIES_ITEM_ID"
        private const val MORE_THEMES_ITEM_ID = "MORE_THEMES_ITEM_ID"
    }
}
