package manageable

import atws.activity.account.PortfolioRibbonData
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import resources.StringResources

/**
 * The order and visibility of the portfolio ribbon's dynamic metrics, as the manage items screen
 * edits them. The properties are getters, because the base loads the state while it is built.
 */
class PortfolioRibbonItemsStorage : ManageableItemsBase(KEY) {

    public override val title: String
        get() = StringResources.getString(R.string.CUSTOMIZE_METRICS)

    override val maxVisibleItems: Int
        get() = dynamicMetrics().size

    override val itemFlags: Map<String, Boolean>
        get() = emptyMap()

    override val itemTitles: Map<String, String>
        get() = dynamicMetrics().associate { it.id to it.label }

    override val visibilityMap: Map<String, Boolean>
        get() = emptyMap()

    /**
     * A reset brings back the default order, with every metric visible.
     */
    override fun prepareReload() {
        UserPersistentStorage.getSettings()?.let { StorageDefaults.writeRibbonDefaults(it) }
    }

    companion object {
        const val KEY = "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY"

        private fun dynamicMetrics() = PortfolioRibbonData.all().filter { !it.isStatic }
    }
}
