/*
 * Parameters for the screener list when it is opened from a saved screener's ScreenerConfig. It
 * reports the FROM_SAVED_SCREENER_DETAILS_RESPONSE item type and returns its factors provider and
 * view-port holder unchanged. It mirrors FromPredefinedMetadataParams, with a config in place of a
 * scanner selection.
 */
package atws.activity.screenersv2.list

import viewport.ViewPortAware
import web.request.ScreenerConfig

class FromSavedScreenerDetailsParams(private val customCriteriaDataProvider: ScreenerListSubscriptionLogic.FactorsProvider, private val viewPortDataHolder: ViewPortAware, val savedScreenerDetailsResponse: ScreenerConfig) : IScreenerListSubscriptionLogicParams {
    override val itemType: IScreenerListSubscriptionLogicParams.ItemType get() = IScreenerListSubscriptionLogicParams.ItemType.FROM_SAVED_SCREENER_DETAILS_RESPONSE
    override val subscriptionLogic: ViewPortAware get() = viewPortDataHolder
    /**
     * Returns the provider given to the constructor.
     */
    override val callbackParams: ScreenerListSubscriptionLogic.FactorsProvider
        get() = customCriteriaDataProvider

    /**
     * Equal only when the provider, the view-port holder and the config all match by their own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FromSavedScreenerDetailsParams) return false
        if (customCriteriaDataProvider != other.customCriteriaDataProvider) return false
        if (viewPortDataHolder != other.viewPortDataHolder) return false
        if (savedScreenerDetailsResponse != other.savedScreenerDetailsResponse) return false
        return true
    }

    /**
     * Built from the same three values as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = customCriteriaDataProvider.hashCode()
        result = 31 * result + viewPortDataHolder.hashCode()
        result = 31 * result + savedScreenerDetailsResponse.hashCode()
        return result
    }

    override fun toString(): String {
        return "FromSavedScreenerDetailsParams(" +
                "customCriteriaDataProvider=$customCriteriaDataProvider, " +
                "viewPortDataHolder=$viewPortDataHolder, " +
                "savedScreenerDetailsResponse=$savedScreenerDetailsResponse" +
                ")"
    }


}
