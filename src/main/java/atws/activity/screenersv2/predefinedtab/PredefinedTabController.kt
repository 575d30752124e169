/*
 * Keeps one ScreenerListViewModel per predefined screener and switches which one is current. Extra
 * models can be added for more industries and, when personalization is enabled, for more themes.
 * Every model is built and started up front in init and keyed by screener name, next to the
 * selection info that supplies filters, locations and selectors. activate and deactivate control
 * whether the current model refreshes. selectScreener moves the subscription to the new model and
 * then notifies the listener. The starting selectedScreenerName must be one of the built keys, or
 * construction throws.
 */
package atws.activity.screenersv2.predefinedtab

import atws.activity.screenersv2.list.FromPredefinedMetadataParams
import atws.activity.screenersv2.list.ScreenerFilter
import atws.activity.screenersv2.list.ScreenerListSubscriptionLogic
import atws.activity.screenersv2.list.ScreenerListViewModel
import atws.shared.activity.base.StateBoundSubscription
import selvetro.PredefinedSelvetro

class PredefinedTabController(
        scannerList: List<PredefinedSelvetro.Category.NamedScanner>,
        moreIndustriesListInfo: PredefinedSelvetro.Category.ScannerSelection?,
        moreThemesListInfo: PredefinedSelvetro.Category.ScannerSelection?,
        criteriaDataProvider: ScreenerListSubscriptionLogic.FactorsProvider,
        personalizeScreenerEnabled: Boolean,
        selectedScreenerName: String,
        mdHourGlassState: StateBoundSubscription.ProgressState,
        private val listener: ScreenerSelectionListener
) {
    private val wrappersByName: Map<String, ScreenerListViewModel>
    private val screenerInfoByName: Map<String, PredefinedSelvetro.Category.ScannerSelection>

    private var selectedScreenerName = selectedScreenerName
    private val hourGlassState = mdHourGlassState
    var currentWrapper: ScreenerListViewModel
        private set
    private var active = false

    init {
        // LinkedHashMap keeps insertion order: scanner list order first, then more industries,
        // then more themes.
        val infoByName = LinkedHashMap<String, PredefinedSelvetro.Category.ScannerSelection>()
        val wrappers = LinkedHashMap<String, ScreenerListViewModel>()
        // associate runs its lambda once per scanner and fills infoByName as a side effect; with
        // duplicate names the last scanner wins in both maps.
        wrappers.putAll(scannerList.associate {
            infoByName[it.name()] = it
            it.name() to ScreenerListViewModel(hourGlassState).apply {
                start(FromPredefinedMetadataParams(criteriaDataProvider, this, it), false, false)
            }
        })
        moreIndustriesListInfo?.let {
            infoByName[MORE_INDUSTRIES_SCANNER_NAME] = it
            wrappers[MORE_INDUSTRIES_SCANNER_NAME] = ScreenerListViewModel(hourGlassState).apply {
                start(FromPredefinedMetadataParams(criteriaDataProvider, this, it), false, false)
            }
        }
        // The themes entry exists only when personalization is on, so selectMoreThemes and
        // addThemeFilter otherwise throw IllegalArgumentException; the industry calls throw in the
        // same way when moreIndustriesListInfo is null.
        if (personalizeScreenerEnabled) {
            moreThemesListInfo?.let {
                infoByName[MORE_THEMES_SCANNER_NAME] = it
                wrappers[MORE_THEMES_SCANNER_NAME] = ScreenerListViewModel(hourGlassState).apply {
                    start(FromPredefinedMetadataParams(criteriaDataProvider, this, it), false, false)
                }
            }
        }
        wrappersByName = wrappers
        screenerInfoByName = infoByName

        currentWrapper = getWrapper(selectedScreenerName)
    }

    /**
     * Anything other than exactly true from hasFactors counts as disabled.
     */
    val isScreenerEnabled get() = getScreenerInfo(selectedScreenerName).hasFactors() == true
    val filterItems: List<ScreenerFilter>
        get() {
            // Starts from the selected screener's fixed filters and appends the current model's
            // filter if it has one; two fixed filters plus an applied industry filter give three
            // entries.
            val baseFilters = mutableListOf<ScreenerFilter>().apply {
                addAll(getScreenerInfo(selectedScreenerName).filters().map { ScreenerFilter(it.code(), it.value()) })
            }
            val wrapperFilter = currentWrapper.getFilter()
            return wrapperFilter?.let { baseFilters.plus(it) } ?: baseFilters
        }
    val locationCodes: List<String>
        get() = getScreenerInfo(selectedScreenerName).locations().map { it.locationId() }

    fun getScreenerInfo(currentScannerName: String): PredefinedSelvetro.Category.ScannerSelection = screenerInfoByName[currentScannerName]
            ?: throw IllegalArgumentException("More Sectors info was not found for screener '$currentScannerName'")

    fun getWrapper(currentScannerName: String): ScreenerListViewModel {
        return wrappersByName[currentScannerName] ?: throw IllegalArgumentException("Screener list subscription logic wrapper was not found for screener '$currentScannerName'")
    }

    val firstSelectorCode: String?
        get() = getScreenerInfo(selectedScreenerName).selectors().firstOrNull()?.id

    fun activate() {
        active = true
        // Refreshes the current model without subscribing it; subscribing happens in refresh and
        // selectScreener.
        currentWrapper.refresh()
    }

    fun deactivate() {
        active = false
        currentWrapper.unsubscribe()
    }

    fun refresh() {
        // Subscribes the current model even while inactive, but refreshes it only while active.
        currentWrapper.subscribe()
        if (active) {
            currentWrapper.refresh()
        }
    }

    fun selectScreener(newSelectedScannerName: String) {
        // Selecting the screener that is already selected does nothing, and the listener is not
        // called.
        if (selectedScreenerName == newSelectedScannerName) {
            return
        }
        val oldWrapper = getWrapper(selectedScreenerName)
        // The old model is unsubscribed only while active; resume runs on it in either case.
        if (active) {
            oldWrapper.unsubscribe()
        }
        oldWrapper.resume()
        selectedScreenerName = newSelectedScannerName
        currentWrapper = getWrapper(selectedScreenerName)
        // The new model is subscribed even while inactive and refreshed only while active.
        currentWrapper.subscribe()
        if (active) {
            currentWrapper.refresh()
        }
        // Fires after currentWrapper points to the new model, so filterItems and locationCodes
        // already describe the new screener.
        listener.onScreenerSelected()
    }

    fun selectMoreIndustries() {
        selectScreener(MORE_INDUSTRIES_SCANNER_NAME)
    }

    fun selectMoreThemes() {
        selectScreener(MORE_THEMES_SCANNER_NAME)
    }

    fun addIndustryFilter(filter: ScreenerFilter) {
        // Applies to the more-industries model whether or not it is current; addThemeFilter works
        // the same way for themes.
        getWrapper(MORE_INDUSTRIES_SCANNER_NAME).applyFilter(filter)
    }

    fun addThemeFilter(filter: ScreenerFilter) {
        getWrapper(MORE_THEMES_SCANNER_NAME).applyFilter(filter)
    }

    companion object {
        /**
         * These keys share the map with scanner names, so a scanner with exactly this name is
         * replaced by the extra entry.
         */
        const val MORE_INDUSTRIES_SCANNER_NAME = "MORE_INDUSTRIES_SCANNER_NAME"
        const val MORE_THEMES_SCANNER_NAME = "MORE_THEMES_SCANNER_NAME"
    }

    interface ScreenerSelectionListener {
        fun onScreenerSelected()
    }
}
