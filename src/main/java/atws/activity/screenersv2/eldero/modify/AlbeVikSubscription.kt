/*
 * Drives the screen that edits a saved screener. Init looks up the cached screener, resolves its
 * region and asset class, builds the header items and loads the saved filters into a new
 * ScreenerCriteriaSelectorLogic. Adapter callbacks and the results from the industry, theme,
 * location and criteria selectors update private fields, re-emit the item list through
 * buildScreenerItems, and push filter changes to the live criteria logic through
 * updateCriteriaFilters. Saving and opening the full criteria selector both first ask the criteria
 * logic to finish its selection. The coroutine started in loadCriteria waits for that result, then
 * runs saveScreener or openCriteriaSelector depending on which request state is Ongoing. One-shot
 * events ride on the state until the matching Consumed method clears them.
 */
package atws.activity.screenersv2.eldero.modify

import atws.activity.base.BaseFragmentHost
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.activity.screenersv2.criteria.ScreenerCriteriaInitialSelectionItem
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import atws.activity.screenersv2.criteria.ScreenerCriteriaSelectorLogic
import atws.activity.screenersv2.criteria.list.ScreenerCriteriaAdapter
import atws.activity.screenersv2.industry.ScreenerIndustrySubscription
import atws.activity.screenersv2.list.ScreenerFilter
import atws.activity.screenersv2.theme.ScreenerThemeSelectorSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetParams
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetResult
import albevik.AddCriteriaPanelItemClickedEvent
import albevik.ClearAllCriteriaEvent
import albevik.CriteriaAdapterListenerChangedEvent
import albevik.AlbeVikParams
import albevik.AlbeVikViewState
import albevik.CriteriaSelectorRequestStateChangedEvent as OpenCriteriaSelectorRequestStateChangedEvent
import albevik.OpenLocationSelectorEvent
import albevik.PopUpMenuItemClickedParams
import albevik.SavingRequestStateChangedEvent
import albevik.ShowUniverseChangeWarningEvent
import localization.Strings
import web.request.PutRequest as AlbeVikRequest
import web.request.HashInfo as AlbeVikResponse
import web.request.ScreenerConfig as SavedScreenerDetails
import app.screener.criteria.ScreenerCriteriaFragmentInitialSelectionParams
import app.screener.criteria.ScreenerCriteriaFragmentParams
import app.screener.criteria.ScreenerCriteriaFragmentResult
import selvetro.CustomSelvetroMetadata
import selvetro.Factor
import selvetro.Filter
import selvetro.LocationKey
import selvetro.PredefinedSelvetro
import selvetro.ScreenerHelper
import selvetro.SelvetroManager
import app.wrapper.StringValue as OpenIndustrySelectorEvent
import app.wrapper.NamedString as OpenThemeSelectorEvent
import utils.RequestState
import utils.ResultCallback
import utils.putNestedMutable
import kotlin.properties.Delegates

/**
 * Backs the modify-screener screen. It holds the editable copy of a saved screener and publishes
 * every change as a new AlbeVikViewState on stateFlow. If init ends in the error state, the
 * lateinit fields stay unset, so no other member may run after that.
 */
class AlbeVikSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: AlbeVikParams
) :
    StateBoundSubscription(key), AlbeVikAdapter.AlbeVikListener {

    /**
     * Saved filters that are neither shown as criteria nor the sector or theme filter. They are
     * filled by loadSavedFilters, emptied by refreshSelectors, and copied unchanged into both
     * buildFilterMap and the save request.
     */
    private lateinit var currentNonDisplayAbleFilters: List<ScreenerFilter>

    /**
     * The live criteria logic created by loadCriteria. It is null before loading and after
     * resetCriteria. Whether it exists decides if a save or criteria-selector request runs at once
     * or waits for finishSelection.
     */
    private var criteriaFragment: ScreenerCriteriaSelectorLogic? = null
    /**
     * Collector of the criteria logic's flows. It is cancelled whenever the logic is released, so
     * an old logic cannot keep writing criteria items into the state.
     */
    private var criteriaJob: Job? = null

    /**
     * The initial state holds two empty lists, one false flag and nulls for the rest. Init then
     * either sets isError or fills albeVikItems.
     */
    private val stateFlow = MutableStateFlow(
        AlbeVikViewState(
            emptyList(),
            emptyList(),
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
    )
    /**
     * Read-only view for the screen; every new state is produced by copying stateFlow.value in
     * this class.
     */
    val state: Flow<AlbeVikViewState> = stateFlow

    private val selvetroManager: SelvetroManager = SelvetroManager.getInstance()
    /**
     * Metadata for regions, asset classes, filters and locations. Every lookup here is keyed on
     * currentRegionCode and currentAssetClassCode or on a filter code.
     */
    private val customMetadata: CustomSelvetroMetadata =
        selvetroManager.getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
    /**
     * Supplies the sector and theme filter codes and the display names for sector codes.
     */
    private val predefinedMetadata: PredefinedSelvetro =
        selvetroManager.getPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS)
    /**
     * These two codes separate the sector and theme selection from criteria filters and hidden
     * filters, both when loading and when saving.
     */
    private val sectorFilterCode: String = predefinedMetadata.sectorFilterCode()
    private val themeFilterCode: String = predefinedMetadata.themeFilterCode()

    /**
     * Delegates.notNull makes any read before init assigns these throw. Both flags are recomputed
     * by refreshSelectors whenever the region or asset class changes.
     */
    private var currentSelectorSupportsIndustrySelector: Boolean by Delegates.notNull()
    private var currentSelectorSupportsThemeSelector: Boolean by Delegates.notNull()

    /**
     * initialRequestState tracks the save request and requestState tracks the criteria selector
     * request. The collector in loadCriteria checks the save first, so if both are Ongoing the
     * save runs.
     */
    private var initialRequestState = RequestState.Queued
    private var requestState = RequestState.Queued
    /**
     * The screen type last asked for by requestCriteriaSelector, passed on when
     * openCriteriaSelector builds its params.
     */
    private var screenerType = ScreenerCriteriaScreenType.STANDARD
    /**
     * The screener as loaded. saveScreener compares against it to decide whether the old sort
     * column can be kept.
     */
    private lateinit var savedScreenerDetails: SavedScreenerDetails
    private lateinit var screenerNameEditorItem: ScreenerNameEditorItem
    /**
     * The current region and asset class codes key every metadata lookup. They change only through
     * onValueChanged and updateSelectionState.
     */
    private lateinit var currentRegionCode: String
    private lateinit var currentAssetClassCode: String
    /**
     * Starts with the saved screener's locations. It is reset to all locations of the asset class
     * on a region or product change, or when the location selector returns an empty list.
     */
    private lateinit var currentLocationCodeList: List<String>

    /**
     * Selected sector and theme codes; null means no selection. A theme value may hold several
     * parts, which formatSelectionLabel counts.
     */
    private var selectedIndustryCode: String? = null
    private var selectedThemeCode: String? = null
    /**
     * The header items are replaced by copies on each change and put in order by
     * buildScreenerItems.
     */
    private lateinit var regionSelectorItem: SelectorItem
    private lateinit var productSelectorItem: SelectorItem
    private lateinit var filterToggleItem: FilterToggleItem
    private lateinit var industrySelectorItem: PlainSelectorItem
    private lateinit var themeSelectorItem: PlainSelectorItem
    private lateinit var locationSelectorItem: SelectorItem
    private lateinit var addCriteriaPanelItem: AddCriteriaPanelItem
    private lateinit var sectionTitleItem: CriteriaSectionTitleItem

    init {
        // Only cached details are consulted. On a miss, isError is set and nothing else is built.
        val savedScreenerDetails = selvetroManager.getCachedScreenerDetails(params.savedScreenerId)

        if (savedScreenerDetails == null) {
            stateFlow.value = stateFlow.value.copy(
                isError = true
            )
        } else {
            this.savedScreenerDetails = savedScreenerDetails
            // The editor starts with the saved name cut to at most ScreenerHelper.storageVersion
            // characters, and the same value is passed as the next argument.
            screenerNameEditorItem = ScreenerNameEditorItem(
                "screener_name_editor_item",
                savedScreenerDetails.name().take(ScreenerHelper.storageVersion),
                ScreenerHelper.storageVersion,
                false
            )

            // The saved selector name is mapped back to a region and asset class; both current
            // codes come from this match.
            val currentAssetClass =
                customMetadata.findAssetClassBySelector(this.savedScreenerDetails.selector().name())

            // The simulateAlbeVikFail feature forces the same error path as an unknown
            // selector.
            if (currentAssetClass == null || AllowedFeatures.simulateAlbeVikFail.isEnabled(true)) {
                this.stateFlow.value = this.stateFlow.value.copy(
                    isError = true
                )
            } else {
                this.currentRegionCode = currentAssetClass.region.id
                this.currentAssetClassCode = currentAssetClass.assetClassInfo.code
                this.currentLocationCodeList =
                    this.savedScreenerDetails.locations().map { it.locationId() }
                val regionName = currentAssetClass.region.name
                val assetClassName = currentAssetClass.assetClassInfo.name
                // 1. Calculate initial defaults
                currentSelectorSupportsIndustrySelector = isSelectorValid(sectorFilterCode)

                // Theme support also needs custom metadata to be enabled; see
                // isThemeFilterSupported.
                currentSelectorSupportsThemeSelector = isThemeFilterSupported()

                // These are the defaults when no usable sector or theme filter is saved: both
                // labels show allDefaultLabel and the toggle starts on INDUSTRY.
                var initialIndustryValue = allDefaultLabel
                var initialSelection = FilterToggleItem.Selection.INDUSTRY

                var initialIndustryCode: String? = null
                var initialThemeCode: String? = null
                var initialThemeValue = allDefaultLabel

                // Find saved filters if they are enabled
                for (filter in this.savedScreenerDetails.filters()) {
                    // Saved sector and theme filters count only when the current asset class
                    // supports them. A saved theme filter switches the toggle to THEME, while a
                    // sector filter alone leaves INDUSTRY. If both are saved, both codes are kept
                    // and the toggle shows THEME.
                    if (filter.code() == sectorFilterCode && currentSelectorSupportsIndustrySelector) {
                        initialIndustryCode = filter.value()
                        initialIndustryValue =
                            predefinedMetadata.getNameByCode(filter.value())
                    }
                    if (filter.code() == themeFilterCode && currentSelectorSupportsThemeSelector) {
                        initialThemeCode = filter.value()
                        initialThemeValue = formatSelectionLabel(filter.value())
                        initialSelection = FilterToggleItem.Selection.THEME
                    }
                }

                // Set selected codes
                this.selectedIndustryCode = initialIndustryCode
                this.selectedThemeCode = initialThemeCode

                // Set UI items
                regionSelectorItem = SelectorItem(
                    "REGION_SELECTOR_ID",
                    R.drawable.ic_globe,
                    Strings.getString(R.string.REGION),
                    regionName,
                    true
                )
                productSelectorItem = SelectorItem(
                    "PRODUCT_SELECTOR_ID",
                    R.drawable.ic_categories,
                    Strings.getString(R.string.PRODUCT),
                    assetClassName,
                    true
                )

                filterToggleItem = FilterToggleItem(
                    "FILTER_TOGGLE_ITEM",
                    initialSelection
                )
                industrySelectorItem = PlainSelectorItem(
                    "INDUSTRY_SELECTOR_ID",
                    R.drawable.ic_company_fundamental,
                    Strings.getString(R.string.SECTOR),
                    initialIndustryValue
                )
                themeSelectorItem = PlainSelectorItem(
                    "THEME_SELECTOR_ID",
                    R.drawable.ic_company_fundamental,
                    Strings.getString(R.string.THEME_2),
                    initialThemeValue
                )
                // The exchange summary is built only here, after the region, asset class and
                // location codes are set, because buildLocationSummary reads all three.
                locationSelectorItem = SelectorItem(
                    "EXCHANGE_SELECTOR_ID",
                    R.drawable.ic_exchange,
                    Strings.getString(R.string.EXCHANGE),
                    buildLocationSummary(),
                    false
                )
                // Multi-sort is enabled only when the asset class has factors; a null hasFactors
                // counts as false.
                addCriteriaPanelItem = AddCriteriaPanelItem(
                    "ADD_CRITERIA_PANEL_ITEM",
                    customMetadata.getAssetClassByKey(
                        currentRegionCode,
                        currentAssetClassCode
                    ).hasFactors == true
                )
                sectionTitleItem = CriteriaSectionTitleItem("CRITERIA_SECTION_TITLE_ITEM")

                // 2. Load the saved filters and criteria
                loadSavedFilters()

                // Runs last because buildScreenerItems reads every lateinit item assigned above.
                stateFlow.value = stateFlow.value.copy(
                    albeVikItems = buildScreenerItems(),
                )
            }
        }
    }

    /**
     * Refreshes all selectors (Industry, Theme, Location) and criteria after a change in Region or Asset Class.
     */
    private fun refreshSelectors() {
        // Update availability (which depends on currentRegion and currentAsset)
        currentSelectorSupportsIndustrySelector = isSelectorValid(sectorFilterCode)
        // A new region or asset class may support a different set of selectors. The flags are
        // therefore recomputed before any item list is built.
        currentSelectorSupportsThemeSelector = isThemeFilterSupported()

        // Update the locations and labels for the new context
        currentLocationCodeList = computeLocationCodes()
        locationSelectorItem = locationSelectorItem.copy(
            currentValue = buildLocationSummary()
        )
        addCriteriaPanelItem = addCriteriaPanelItem.copy(
            isMultiSortEnabled = customMetadata.getAssetClassByKey(
                currentRegionCode,
                currentAssetClassCode
            ).hasFactors == true
        )
        // Criteria belong to the old asset class, so the criteria logic is dropped and the
        // criteria list cleared.
        resetCriteria()
        // Hidden saved filters are dropped as well. selectedIndustryCode and selectedThemeCode are
        // left as they are; whether they are used depends on the recomputed support flags.
        currentNonDisplayAbleFilters = emptyList()
    }

    /**
     * Handles a pick from the region or product popup. The first when finds the current code for
     * the item, and a product unknown in the current region returns without change. An unchanged
     * pick also returns. With isSubmitClicked set, only a ShowUniverseChangeWarningEvent carrying
     * the params is emitted; the change itself is applied only on a call with isSubmitClicked
     * false. Example: picking a new region sets currentRegionCode, updateSelectionState may move
     * the asset class, and refreshSelectors resets locations and criteria.
     */
    override fun onValueChanged(
        params: PopUpMenuItemClickedParams, isSubmitClicked: Boolean
    ) {
        val currentCode = when (params.itemId) {
            regionSelectorItem.id -> currentRegionCode
            productSelectorItem.id -> {
                if (customMetadata.findAssetClassByKey(currentRegionCode, params.menuItemCode) == null) {
                    return
                }
                currentAssetClassCode
            }

            else -> throw IllegalArgumentException()
        }
        if (currentCode == params.menuItemCode) {
            return
        }
        if (isSubmitClicked) {
            stateFlow.value = stateFlow.value.copy(
                showUniverseChangeWarningEvent = ShowUniverseChangeWarningEvent(params)
            )
            return
        }

        when (params.itemId) {
            regionSelectorItem.id -> {
                currentRegionCode = params.menuItemCode
                // Update UI
                regionSelectorItem =
                    regionSelectorItem.copy(currentValue = params.menuItemDisplayName)

                // This must run before refreshSelectors, so that the support flags, locations and
                // factors are computed for an asset class that exists in the new region.
                updateSelectionState()
                refreshSelectors()
            }

            productSelectorItem.id -> {
                currentAssetClassCode = params.menuItemCode
                // Update UI
                productSelectorItem =
                    productSelectorItem.copy(currentValue = params.menuItemDisplayName)

                // No updateSelectionState is needed here, since the new product code was already
                // checked against the current region above.
                refreshSelectors()
            }

            else -> throw IllegalArgumentException()
        }
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = this@AlbeVikSubscription.buildScreenerItems()
        )
    }

    /**
     * Mutates the existing item instead of copying it. This clears the blank-name error set by
     * onSaveClicked as soon as the name changes.
     */
    override fun onNameChanged(newValue: String) {
        screenerNameEditorItem.name = newValue
        screenerNameEditorItem.isBlankInputError = false
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = this@AlbeVikSubscription.buildScreenerItems()
        )
    }

    companion object {
        /**
         * The label shown when no sector or theme is chosen.
         */
        private val allDefaultLabel = Strings.getString(R.string.ALL_DEFAULT_PARENTHESIS)
    }

    /**
     * Transforms a raw theme filter value into a UI label:
     * the default label when nothing is selected, otherwise the number of selected values.
     */
    fun formatSelectionLabel(code: String?): String {
        // Example: a value that splits into three parts gives the X_SELECTED string formatted with
        // 3. A value that splits into nothing gives allDefaultLabel.
        val filters = ScreenerSelectionHelper.splitFilterValue(code)
        return when {
            filters.isEmpty() -> allDefaultLabel
            else -> Strings.formatString(R.string.X_SELECTED, filters.size)
        }
    }

    /**
     * Supplies popup entries as code and display name pairs. Products are limited to the current
     * region, and a region with no asset class entry gives an empty list.
     */
    override fun loadValues(itemId: String): List<Pair<String, String>> {
        return when (itemId) {
            regionSelectorItem.id -> customMetadata.regions.values
                .map { Pair(it.id, it.name) }

            productSelectorItem.id ->
                customMetadata.assetClassesByRegion[currentRegionCode]
                    ?.map { Pair(it.code, it.name) } ?: emptyList()

            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Records the criteria selector request state and publishes it with its params. The params are
     * null while the request is Ongoing and filled in by openCriteriaSelector.
     */
    private fun updateRequestState(
        newState: RequestState,
        criteriaParams: ScreenerCriteriaFragmentParams?
    ) {
        requestState = newState
        stateFlow.value = stateFlow.value.copy(
            openCriteriaSelectorRequestStateChangedEvent = OpenCriteriaSelectorRequestStateChangedEvent(
                requestState,
                criteriaParams
            )
        )
    }

    /**
     * When the host detaches, the collector is stopped and the criteria logic released.
     */
    override fun onDetach(host: BaseFragmentHost?) {
        super.onDetach(host)
        criteriaJob?.cancel()
        criteriaFragment?.release()
    }

    /**
     * Records the save request state. Only the Finished call passes the saved screener name.
     */
    private fun updateSaveState(newState: RequestState, newScreenerName: String?) {
        initialRequestState = newState
        stateFlow.value = stateFlow.value.copy(
            savingRequestStateChangedEvent = SavingRequestStateChangedEvent(
                initialRequestState,
                newScreenerName
            )
        )
    }

    override fun subscriptionName(): String = "AlbeVikSubscription"

    /**
     * Builds the filter map from the active sector or theme selection
     * and the filters that are not displayed as criteria.
     */
    fun buildFilterMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()

        // When both selectors are supported, only the one picked by the toggle contributes.
        // Otherwise, each contributes when it is supported and a code is chosen.
        if (isIndustryFilterActive()) {
            selectedIndustryCode?.let { map[sectorFilterCode] = it }
        }
        if (isThemeFilterActive()) {
            selectedThemeCode?.let { map[themeFilterCode] = it }
        }

        // Hidden filters are added last, so one sharing a code with the sector or theme entry
        // overwrites it.
        currentNonDisplayAbleFilters.forEach {
            map[it.code] = it.value
        }

        return map
    }

    // Drops the criteria selector and clears the criteria list
    private fun resetCriteria() {
        // The collector is cancelled first, so the old logic cannot write criteria items back
        // after the list is cleared.
        criteriaJob?.cancel()
        criteriaJob = null

        criteriaFragment?.release()
        criteriaFragment = null

        // The criteria list is cleared in its own emission first, because buildScreenerItems reads
        // screenerCriteriaItems to choose the add panel over the section title.
        stateFlow.value = stateFlow.value.copy(
            screenerCriteriaItems = emptyList(),
            criteriaAdapterListenerChangedEvent = CriteriaAdapterListenerChangedEvent()
        )
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = this@AlbeVikSubscription.buildScreenerItems()
        )
    }

    /**
     * Records the new-theme hint as shown, then rebuilds the list. buildScreenerItems checks the
     * same hint key, so ThemeNewLabelItem disappears.
     */
    private fun markThemeLabelSeen() {
        BaseClient.getInstance().getFeatureHints().markShown("SCREENER_MODIFY_SCREEN_THEME_NEW_LABEL")

        stateFlow.value = stateFlow.value.copy(
            albeVikItems = this@AlbeVikSubscription.buildScreenerItems()
        )
    }

    /**
     * Each panel callback emits an AddCriteriaPanelItemClickedEvent. The learn-more variants ask
     * for a scroll to the bottom, and the quick and multi-sort flags say which screener type was
     * picked.
     */
    override fun onStandardLearnMoreClicked() {
        stateFlow.value = stateFlow.value.copy(
            addCriteriaPanelItemClickedEvent = AddCriteriaPanelItemClickedEvent(
                scrollToBottom = true,
                isQuickScreenerClicked = true,
                isMultiSortScreenerClicked = false
            )
        )
    }

    /**
     * Disclosure sets every flag to false.
     */
    override fun onDisclosureClicked() {
        stateFlow.value = stateFlow.value.copy(
            addCriteriaPanelItemClickedEvent = AddCriteriaPanelItemClickedEvent(
                scrollToBottom = false,
                isQuickScreenerClicked = false,
                isMultiSortScreenerClicked = false
            )
        )
    }

    override fun onStandardScreenerClicked() {
        stateFlow.value = stateFlow.value.copy(
            addCriteriaPanelItemClickedEvent = AddCriteriaPanelItemClickedEvent(
                scrollToBottom = false,
                isQuickScreenerClicked = true,
                isMultiSortScreenerClicked = false
            )
        )
    }

    /**
     * Multi-sort learn more only scrolls; it does not mark either screener type.
     */
    override fun onMultiSortLearnMoreClicked() {
        stateFlow.value = stateFlow.value.copy(
            addCriteriaPanelItemClickedEvent = AddCriteriaPanelItemClickedEvent(
                scrollToBottom = true,
                isQuickScreenerClicked = false,
                isMultiSortScreenerClicked = false
            )
        )
    }

    override fun onMultiSortScreenerClicked() {
        stateFlow.value = stateFlow.value.copy(
            addCriteriaPanelItemClickedEvent = AddCriteriaPanelItemClickedEvent(
                scrollToBottom = false,
                isQuickScreenerClicked = false,
                isMultiSortScreenerClicked = true
            )
        )
    }

    /**
     * With showWarning set, only the warning event is emitted. Criteria are cleared only on a call
     * with showWarning false.
     */
    override fun onClearAllRequested(showWarning: Boolean) {
        if (showWarning) {
            stateFlow.value = stateFlow.value.copy(
                showClearAllCriteriaWarningEvent = ClearAllCriteriaEvent()
            )
        } else {
            resetCriteria()
        }
    }

    fun onPopUpMenuShown() {}

    fun onPopUpMenuDismissed() {}

    override fun onItemClicked(itemId: String) {
        when (itemId) {
            // Each selector event carries the current selection: a sector code, a theme code, or
            // the location codes.
            industrySelectorItem.id -> {
                stateFlow.value = stateFlow.value.copy(
                    openScreenerIndustrySelectorEvent = OpenIndustrySelectorEvent(selectedIndustryCode)
                )
            }

            themeSelectorItem.id -> {
                // markThemeLabelSeen emits the rebuilt items first; the open event follows in a
                // second emission.
                markThemeLabelSeen()
                stateFlow.value = stateFlow.value.copy(
                    openScreenerThemeSelectorEvent = OpenThemeSelectorEvent(selectedThemeCode)
                )
            }

            locationSelectorItem.id -> {
                // The location sheet gets the current codes and the selector name of the current
                // asset class.
                stateFlow.value = stateFlow.value.copy(
                    openLocationSelectorEvent = OpenLocationSelectorEvent(
                        ScreenerLocationSelectorBottomSheetParams(
                            currentLocationCodeList,
                            customMetadata.getAssetClassByKey(
                                currentRegionCode,
                                currentAssetClassCode
                            ).assetClassId.name()
                        )
                    )
                )
            }

            else -> throw IllegalArgumentException()
        }
    }

    /**
     * The toggle decides which of sector or theme enters the filter map. So after the items are
     * emitted, the criteria logic receives the new filters. The hidden choice keeps its code and
     * is used again when toggled back.
     */
    override fun onFilterToggled(newSelection: FilterToggleItem.Selection) {
        if (newSelection == FilterToggleItem.Selection.THEME) {
            markThemeLabelSeen()
        }
        filterToggleItem = filterToggleItem.copy(selection = newSelection)
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = buildScreenerItems()
        )
        updateCriteriaFilters()
    }

    /**
     * All locations of the current asset class; these serve as the default selection.
     */
    private fun computeLocationCodes(): List<String> {
        val assetClassByKey =
            customMetadata.getAssetClassByKey(currentRegionCode, currentAssetClassCode)
        val selvetroLocations =
            customMetadata.getLocations(assetClassByKey.assetClassId.name())
        return selvetroLocations
    }

    /**
     * Falls back to STANDARD while no criteria logic exists.
     */
    val screenType: ScreenerCriteriaScreenType
        get() = criteriaFragment?.screenType ?: ScreenerCriteriaScreenType.STANDARD

    /**
     * The criteria logic itself serves as the adapter listener. It is null between resetCriteria
     * and the next loadCriteria, and both of those emit CriteriaAdapterListenerChangedEvent.
     */
    val criteriaListener: ScreenerCriteriaAdapter.CriteriaListener?
        get() = criteriaFragment

    private fun loadCriteria(
        screenType: ScreenerCriteriaScreenType,
        initialSelection: ScreenerCriteriaFragmentInitialSelectionParams
    ) {
        // Builds params from the current universe, locations and filter map, then starts a new
        // criteria logic and collects its list and view state together.
        val selectorName = customMetadata.getAssetClassByKey(
            currentRegionCode,
            currentAssetClassCode
        ).assetClassId.name()
        val criteriaParams = ScreenerCriteriaFragmentParams(
            selectorName,
            currentLocationCodeList,
            buildFilterMap(),
            screenType,
            initialSelection
        )
        val logic = ScreenerCriteriaSelectorLogic(criteriaParams)
        logic.start()
        criteriaFragment = logic
        // Tells the screen that criteriaListener now points at the new logic.
        stateFlow.value = stateFlow.value.copy(
            criteriaAdapterListenerChangedEvent = CriteriaAdapterListenerChangedEvent()
        )
        // The coroutine runs on the main dispatcher, so state writes stay on the main thread. The
        // job is kept in criteriaJob and cancelled in resetCriteria and onDetach.
        criteriaJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            // combine emits whenever either flow changes, and collectLatest cancels an unfinished
            // block when a newer pair arrives.
            combine(logic.listState, logic.viewState) { listState, selectorState ->
                Pair(listState, selectorState)
            }.collectLatest { (listState, selectorState) ->
                stateFlow.value = stateFlow.value.copy(
                    screenerCriteriaItems = listState.screenerCriteriaItemList
                )
                // The criteria items are written in their own emission before the rebuild, because
                // buildScreenerItems reads them to choose between the add panel and the section
                // title.
                stateFlow.value = stateFlow.value.copy(
                    albeVikItems = buildScreenerItems()
                )
                // A non-null savingRequestStateChangedEvent is the answer to finishSelection. The
                // logic is told through onSavingRequestStateChanged each time one is seen.
                val resultEvent = selectorState.savingRequestStateChangedEvent
                if (resultEvent != null) {
                    logic.onSavingRequestStateChanged()
                    // A finished selection continues the pending save or criteria selector request
                    if (resultEvent.requestState == RequestState.Finished) {
                        // Example: onSaveClicked set initialRequestState to Ongoing and called
                        // finishSelection. When Finished arrives, saveScreener runs with the final
                        // criteria. Any other request state triggers nothing here.
                        if (initialRequestState == RequestState.Ongoing) {
                            saveScreener()
                        } else if (requestState == RequestState.Ongoing) {
                            openCriteriaSelector()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each Consumed method sets its event to null on the current state object, without a new
     * emission. Later copies of the state then no longer carry the event, so it is not delivered
     * twice.
     */
    fun onOpenIndustrySelectorEventConsumed() {
        stateFlow.value.openScreenerIndustrySelectorEvent = null
    }

    fun onOpenThemeSelectorEventConsumed() {
        stateFlow.value.openScreenerThemeSelectorEvent = null
    }

    fun onOpenLocationSelectorEventConsumed() {
        stateFlow.value.openLocationSelectorEvent = null
    }

    fun onShowUniverseChangeWarningEventConsumed() {
        stateFlow.value.showUniverseChangeWarningEvent = null
    }

    fun onSavingRequestStateChangedEventConsumed() {
        stateFlow.value.savingRequestStateChangedEvent = null
    }

    fun onOpenCriteriaSelectorRequestStateChangedEventConsumed() {
        stateFlow.value.openCriteriaSelectorRequestStateChangedEvent = null
    }

    fun onAddCriteriaPanelItemClickedEventConsumed() {
        stateFlow.value.addCriteriaPanelItemClickedEvent = null
    }

    fun onCriteriaAdapterListenerChangedEventConsumed() {
        stateFlow.value.criteriaAdapterListenerChangedEvent = null
    }

    fun onShowClearAllCriteriaWarningEventConsumed() {
        stateFlow.value.showClearAllCriteriaWarningEvent = null
    }

    /**
     * Builds the params for the full criteria selector from the current universe, filter map and
     * the screen type asked for. When a criteria logic exists, its current criteria become the
     * initial selection. The params are then published with Finished.
     */
    private fun openCriteriaSelector() {
        val selectorName = customMetadata.getAssetClassByKey(
            currentRegionCode,
            currentAssetClassCode
        ).assetClassId.name()
        val locationCodes = currentLocationCodeList
        val filterMap = buildFilterMap()
        val type = screenerType
        val fragment = criteriaFragment
        var initialSelection: ScreenerCriteriaFragmentInitialSelectionParams? = null
        if (fragment != null) {
            initialSelection = ScreenerCriteriaFragmentInitialSelectionParams(
                fragment.criteriaList.map { ScreenerCriteriaInitialSelectionItem.fromCriteria(it) }
            )
        }
        updateRequestState(
            RequestState.Finished,
            ScreenerCriteriaFragmentParams(selectorName, locationCodes, filterMap, type, initialSelection)
        )
    }

    private fun saveScreener() {
        val assetClass =
            customMetadata.getAssetClassByKey(currentRegionCode, currentAssetClassCode)
        val criteriaList = criteriaFragment?.criteriaList ?: emptyList()

        // Filters are gathered in this order: the active sector or theme, then the hidden filters,
        // then each criterion's filterRange pairs.
        val filters = ArrayList<Filter.ValueFilter>()
        if (isIndustryFilterActive()) {
            selectedIndustryCode?.let { filters.add(Filter.ValueFilter(sectorFilterCode, it)) }
        }
        if (isThemeFilterActive()) {
            selectedThemeCode?.let { filters.add(Filter.ValueFilter(themeFilterCode, it)) }
        }
        for (filter in currentNonDisplayAbleFilters) {
            filters.add(Filter.ValueFilter(filter.code, filter.value))
        }

        val factors = ArrayList<Factor.WeightedFactor>()
        for (criteria in criteriaList) {
            for ((code, value) in criteria.filterRange) {
                filters.add(Filter.ValueFilter(code, value))
            }
            // A factor is kept only when the asset class has factors and the criterion carries
            // both an id and a weight.
            if (assetClass.hasFactors == true && criteria.factorId != null && criteria.factorWeight != null) {
                factors.add(Factor.WeightedFactor(criteria.factorId, criteria.factorWeight))
            }
        }

        // Without factors the saved sort column is kept, unless the selector changed
        // or the filters providing that sort column were removed
        val sortColumn: String?
        if (factors.isEmpty()) {
            var savedSortColumn = savedScreenerDetails.sortColumn()
            val isSameSelector = savedScreenerDetails.selector().name() == assetClass.assetClassId.name()
            var isSortColumnRemoved = false
            if (isSameSelector && savedSortColumn != null) {
                // Example: the saved screener sorted by column C, which comes from the hints of
                // saved filter F. If F is no longer among the filters, C is in previousSortIds but
                // not in currentSortIds, so the default scanner is used. A sort column that no
                // saved filter provided is kept.
                val previousSortIds = ArrayList<String>()
                for (filter in savedScreenerDetails.filters()) {
                    val definition = customMetadata.findFilterByCode(filter.code())
                    if (definition != null) {
                        for (column in definition.hint) {
                            previousSortIds.addAll(column.names)
                        }
                    }
                }
                val currentSortIds = ArrayList<String>()
                for (filter in filters) {
                    val definition = customMetadata.findFilterByCode(filter.code())
                    if (definition != null) {
                        for (column in definition.hint) {
                            currentSortIds.addAll(column.names)
                        }
                    }
                }
                if (previousSortIds.contains(savedSortColumn) && !currentSortIds.contains(savedSortColumn)) {
                    isSortColumnRemoved = true
                }
            }
            if (savedSortColumn == null || !isSameSelector || isSortColumnRemoved) {
                // Here the asset class's defaultScanner must be non-null, or the !! throws.
                savedSortColumn = assetClass.defaultScanner!!
            }
            sortColumn = savedSortColumn
        } else {
            // When any factor is present, no sort column is sent.
            sortColumn = null
        }

        // The trimmed name is both sent and handed back in the Finished event.
        val screenerName = screenerNameEditorItem.name.trim()
        selvetroManager.albeVik(
            AlbeVikRequest(
                params.savedScreenerId,
                screenerName,
                assetClass.assetClassId,
                currentLocationCodeList.map { LocationKey(it) },
                sortColumn,
                filters,
                factors
            ),
            object : ResultCallback<AlbeVikResponse> {
                override fun fail(errorMessage: String?) {
                    // Results are posted to the UI thread. Failed lets onSaveClicked start another
                    // attempt, while Finished blocks any further save.
                    BaseUIUtil.runOnUiThread { updateSaveState(RequestState.Failed, null) }
                }

                override fun done(result: AlbeVikResponse?) {
                    BaseUIUtil.runOnUiThread { updateSaveState(RequestState.Finished, screenerName) }
                }
            }
        )
    }

    /**
     * Ignored while a request is Ongoing. Without a criteria logic, openCriteriaSelector publishes
     * right away. Otherwise finishSelection is called, and the collector in loadCriteria continues
     * once the selection reports Finished.
     */
    fun requestCriteriaSelector(screenerType: ScreenerCriteriaScreenType) {
        if (requestState == RequestState.Ongoing) {
            return
        }
        this.screenerType = screenerType
        updateRequestState(RequestState.Ongoing, null)
        val fragment = criteriaFragment
        if (fragment == null) {
            openCriteriaSelector()
        } else {
            fragment.finishSelection()
        }
    }

    private fun loadSavedFilters() {
        val initialSelectionItems = ArrayList<ScreenerCriteriaInitialSelectionItem>()
        val nonDisplayableFilters = ArrayList<ScreenerFilter>()
        val criteriaFilters = LinkedHashMap<String, MutableMap<String, String>>()

        // Visible typed filters are grouped by their definition id into criteria, keeping the
        // saved order. Sector and theme codes are skipped because init handles them, and
        // everything else becomes a hidden filter.
        for (filter in savedScreenerDetails.filters()) {
            val code = filter.code()
            val value = filter.value()
            val definition = customMetadata.getFilterByCode(code)
            if (definition.isVisibleAndTyped()) {
                criteriaFilters.putNestedMutable(definition.id, code, value)
                continue
            }
            if (code != sectorFilterCode && code != themeFilterCode) {
                nonDisplayableFilters.add(ScreenerFilter(code, value))
            }
        }

        // Factors are keyed by the id of the filter whose histogram matches the factor id; a
        // factor with no match is dropped. A later factor with the same key replaces an earlier
        // one.
        val factorsByCriteriaKey = buildMap {
            for (factor in savedScreenerDetails.factors()) {
                val pair = Pair(customMetadata.findFilterByHistogram(factor.id())?.id, factor)
                val criteriaKey = pair.first ?: continue
                val criteriaFactor = pair.second ?: continue
                put(criteriaKey, criteriaFactor)
            }
        }.toMutableMap()

        // Each criterion takes its factor out of the map, so the second loop adds only factors
        // without saved filters, as criteria with an empty range. Example: filters for A plus
        // factors for A and B give A with ranges and a factor, then B with only a factor.
        for ((key, value) in criteriaFilters) {
            val factor = factorsByCriteriaKey.remove(key)
            initialSelectionItems.add(
                ScreenerCriteriaInitialSelectionItem(key, value, factor?.id(), factor?.weight())
            )
        }
        for ((key, factor) in factorsByCriteriaKey) {
            initialSelectionItems.add(
                ScreenerCriteriaInitialSelectionItem(key, emptyMap(), factor.id(), factor.weight())
            )
        }

        currentNonDisplayAbleFilters = nonDisplayableFilters
        // The screen type comes from the saved details, not from screenerType.
        loadCriteria(
            ScreenerCriteriaScreenType.fromDetailsResponse(savedScreenerDetails),
            ScreenerCriteriaFragmentInitialSelectionParams(initialSelectionItems)
        )
    }

    /**
     * When both selectors are supported the toggle decides. Otherwise a selector is active
     * whenever it is supported, so neither may be active.
     */
    private fun isThemeFilterActive(): Boolean = if (isAnySelectorEnabled) {
        filterToggleItem.selection == FilterToggleItem.Selection.THEME
    } else {
        currentSelectorSupportsThemeSelector
    }

    /**
     * Mirrors isThemeFilterActive for the sector selector.
     */
    private fun isIndustryFilterActive(): Boolean = if (isAnySelectorEnabled) {
        filterToggleItem.selection == FilterToggleItem.Selection.INDUSTRY
    } else {
        currentSelectorSupportsIndustrySelector
    }

    /**
     * A blank name only shows the error. A save that is already Ongoing or Finished is not started
     * again. Otherwise, as in requestCriteriaSelector, the save runs now or after finishSelection
     * reports Finished.
     */
    fun onSaveClicked() {
        if (screenerNameEditorItem.name.isBlank()) {
            // copy makes a new item instance; onNameChanged then mutates that instance.
            screenerNameEditorItem = screenerNameEditorItem.copy(isBlankInputError = true)
            stateFlow.value = stateFlow.value.copy(
                albeVikItems = buildScreenerItems()
            )
            return
        }
        if (initialRequestState != RequestState.Ongoing && initialRequestState != RequestState.Finished) {
            updateSaveState(RequestState.Ongoing, null)
            val fragment = criteriaFragment
            if (fragment == null) {
                saveScreener()
            } else {
                fragment.finishSelection()
            }
        }
    }

    /**
     * Pushes the current filter map and locations to the live criteria logic. With no logic,
     * nothing is sent, and the current values are read when loadCriteria next runs.
     */
    private fun updateCriteriaFilters() {
        val fragment = criteriaFragment
        if (fragment != null) {
            fragment.updateFilters(buildFilterMap(), currentLocationCodeList)
        }
    }

    /**
     * A null result clears the sector selection and shows allDefaultLabel.
     */
    fun onIndustrySelected(industry: ScreenerIndustrySubscription.Result?) {
        selectedIndustryCode = industry?.filterValue
        val label = industry?.filterDisplayName ?: allDefaultLabel
        industrySelectorItem = industrySelectorItem.copy(value = label)
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = buildScreenerItems()
        )
        updateCriteriaFilters()
    }

    fun onLocationSelectorResult(locationSelectorResult: ScreenerLocationSelectorBottomSheetResult) {
        // An empty result means all locations of the asset class, not none.
        currentLocationCodeList = locationSelectorResult.selectedLocationList.ifEmpty { computeLocationCodes() }
        locationSelectorItem = locationSelectorItem.copy(currentValue = buildLocationSummary())
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = buildScreenerItems()
        )
        updateCriteriaFilters()
    }

    /**
     * The returned criteria replace the old logic: resetCriteria drops it, then loadCriteria
     * starts a new one seeded with the returned criteria and screen type.
     */
    fun onCriteriaFragmentResult(screenerCriteriaFragmentResult: ScreenerCriteriaFragmentResult) {
        resetCriteria()
        val type = screenerCriteriaFragmentResult.screenType
        val initialSelectionItems = screenerCriteriaFragmentResult.screenerCriteriaList.map {
            ScreenerCriteriaInitialSelectionItem.fromCriteria(it)
        }
        loadCriteria(type, ScreenerCriteriaFragmentInitialSelectionParams(initialSelectionItems))
    }

    fun onThemeSelected(theme: ScreenerThemeSelectorSubscription.Result?) {
        selectedThemeCode = theme?.filterValue
        // The label shows how many themes are selected, via formatSelectionLabel.
        themeSelectorItem = themeSelectorItem.copy(value = formatSelectionLabel(theme?.filterValue))
        stateFlow.value = stateFlow.value.copy(
            albeVikItems = buildScreenerItems()
        )
        updateCriteriaFilters()
    }

    // Falls back to the region's first asset class when the current one is not offered in the region
    private fun updateSelectionState() {
        // The new region must have an entry in assetClassesByRegion with at least one asset class,
        // or this throws.
        val assetClasses = customMetadata.assetClassesByRegion[currentRegionCode]!!
        val currentAssetClass = assetClasses.firstOrNull { it.code == currentAssetClassCode }
        if (currentAssetClass == null) {
            // Example: if the current product is not offered in the new region, the code and label
            // switch to that region's first asset class.
            val firstAssetClass = assetClasses.first()
            currentAssetClassCode = firstAssetClass.code
            productSelectorItem = productSelectorItem.copy(currentValue = firstAssetClass.name)
        }
    }

    /**
     * The item order is: name, region and product, then the optional new-theme label and toggle,
     * then the active sector or theme selector, then locations, and finally the add panel when no
     * criteria are listed or the section title otherwise.
     */
    private fun buildScreenerItems(): List<IAlbeVikItem> {
        return ArrayList<IAlbeVikItem>().apply {
            add(screenerNameEditorItem)

            // Region and Product ALWAYS appear at the top
            add(regionSelectorItem)
            add(productSelectorItem)

            // The FilterToggleItem appears only if both selectors are supported.
            if (isAnySelectorEnabled) {
                // The new-label item is shown only together with the toggle, and only until
                // markThemeLabelSeen records the hint.
                if (BaseClient.getInstance().getFeatureHints().shouldShow("SCREENER_MODIFY_SCREEN_THEME_NEW_LABEL")) {
                    add(ThemeNewLabelItem("theme_new_label"))
                }
                add(filterToggleItem)
            }

            // Sector appears ONLY if it is the active filter
            if (isIndustryFilterActive()) {
                add(industrySelectorItem)
            }

            // Theme appears ONLY if it is the active filter
            if (isThemeFilterActive()) {
                add(themeSelectorItem)
            }

            add(locationSelectorItem)

            // Criteria section header
            if (stateFlow.value.screenerCriteriaItems.isEmpty()) {
                add(addCriteriaPanelItem)
            } else {
                add(sectionTitleItem)
            }
        }
    }

    /**
     * Asks the helper whether the filter code is allowed for the current asset class.
     */
    private fun isSelectorValid(filterCode: String): Boolean {
        val assetClass =
            customMetadata.getAssetClassByKey(currentRegionCode, currentAssetClassCode)
        return ScreenerSelectionHelper.isFilterSupported(filterCode, assetClass)
    }

    /**
     * True only when both sector and theme are supported; only then is the toggle shown to pick
     * one of them.
     */
    private val isAnySelectorEnabled: Boolean
        get() = currentSelectorSupportsIndustrySelector && currentSelectorSupportsThemeSelector

    private fun buildLocationSummary(): String {
        val selectorName = customMetadata.getAssetClassByKey(
            currentRegionCode,
            currentAssetClassCode
        ).assetClassId.name()
        // Builds location trees for the asset class with the current codes checked, then joins the
        // names of the checked nodes with ", ". Example: two checked exchanges A and B give "A,
        // B".
        val availableLocations =
            customMetadata.getAssetClassBySelector(selectorName).locations()
        val locationTreeList = ScreenerHelper.buildLocationTrees(
            availableLocations,
            currentLocationCodeList,
            null
        )

        val selectedNames = locationTreeList
            .flatMap { locationNode ->
                val selectedLocationList = mutableListOf<String>()
                locationNode.forEachNode({ it.isChecked }) {
                    if (it.isChecked) {
                        selectedLocationList += it.value.name()
                    }
                }
                selectedLocationList
            }

        return selectedNames.joinToString(", ")
    }

    /**
     * Theme support requires custom metadata to be enabled; after that it depends on the current
     * asset class, through isSelectorValid.
     */
    private fun isThemeFilterSupported(): Boolean {
        val metaDataEnable = selvetroManager.isCustomMetaDataEnabled
        if (metaDataEnable == false) {
            return false
        } else {
            // Use the helper to check if the filter is allowed in the
            // CURRENTLY selected Region and Asset Class.
            return isSelectorValid(themeFilterCode)
        }
    }
}
