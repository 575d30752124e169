/*
 * Bundles a factors provider, a viewport holder and a theme-parameters response as
 * list-subscription params, exposing the holder as subscriptionLogic and the provider as
 * callbackParams.
 */
package atws.activity.screenersv2.list

import selvetro.ThemeParametersResponse as ScreenerDefinition
import viewport.ViewPortAware

data class FromThemeParametersParams(
    val customCriteriaDataProvider: ScreenerListSubscriptionLogic.FactorsProvider,
    val viewPortDataHolder: ViewPortAware,
    val themeParametersResponse: ScreenerDefinition,
) : IScreenerListSubscriptionLogicParams {
    override val itemType = IScreenerListSubscriptionLogicParams.ItemType.FROM_THEME_PARAMETERS
    override val subscriptionLogic = viewPortDataHolder
    override val callbackParams = customCriteriaDataProvider
}
