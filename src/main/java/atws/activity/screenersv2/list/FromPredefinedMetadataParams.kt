/*
 * Parameters for the screener list when it is opened from predefined metadata. It reports the
 * FROM_PREDEFINED_METADATA item type and returns the factors provider and view-port holder it was
 * built with, alongside the chosen scanner selection.
 */
package atws.activity.screenersv2.list

import selvetro.PredefinedSelvetro
import viewport.ViewPortAware

class FromPredefinedMetadataParams(private val customCriteriaDataProvider: ScreenerListSubscriptionLogic.FactorsProvider, private val viewPortDataHolder: ViewPortAware, val scannerData: PredefinedSelvetro.Category.ScannerSelection) : IScreenerListSubscriptionLogicParams {
    /**
     * Fixed for this class, which lets callers tell it apart from FromSavedScreenerDetailsParams.
     */
    override val itemType: IScreenerListSubscriptionLogicParams.ItemType get() = IScreenerListSubscriptionLogicParams.ItemType.FROM_PREDEFINED_METADATA
    /**
     * Returns the constructor's view-port holder, not a new object.
     */
    override val subscriptionLogic: ViewPortAware get() = viewPortDataHolder
    override val callbackParams: ScreenerListSubscriptionLogic.FactorsProvider get() = customCriteriaDataProvider

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FromPredefinedMetadataParams) return false
        // Equality covers all three constructor values, each compared with its own equals.
        if (customCriteriaDataProvider != other.customCriteriaDataProvider) return false
        if (viewPortDataHolder != other.viewPortDataHolder) return false
        if (scannerData != other.scannerData) return false
        return true
    }

    /**
     * Hashes the same three values as equals.
     */
    override fun hashCode(): Int {
        var result = customCriteriaDataProvider.hashCode()
        result = 31 * result + viewPortDataHolder.hashCode()
        result = 31 * result + scannerData.hashCode()
        return result
    }

    override fun toString(): String {
        return "FromPredefinedMetadataParams(" +
                "customCriteriaDataProvider=$customCriteriaDataProvider, " +
                "viewPortDataHolder=$viewPortDataHolder, " +
                "scannerData=$scannerData" +
                ")"
    }


}
