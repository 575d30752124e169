/*
 * Pairs a ViewPortAware subscription logic with the factors provider for its callbacks, tagged
 * with one of three item types.
 */
package atws.activity.screenersv2.list

import viewport.ViewPortAware

interface IScreenerListSubscriptionLogicParams {

    enum class ItemType(val id: Int) {
        FROM_PREDEFINED_METADATA(0),
        FROM_SAVED_SCREENER_DETAILS_RESPONSE(1),
        FROM_THEME_PARAMETERS(2);
    }

    val itemType: ItemType

    val subscriptionLogic: ViewPortAware

    val callbackParams: ScreenerListSubscriptionLogic.FactorsProvider
}
