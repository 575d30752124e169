/*
 * Portfolio fragment subscription that also owns a PortfolioLongPressPopupProvider, created once
 * for each subscription instance.
 */
package atws.activity.portfolio

import atws.activity.portfolio.longpresspopup.PortfolioLongPressPopupProvider
import atws.shared.activity.base.BaseSubscription.SubscriptionKey

internal class PortfolioLongPressSubscription(model: PortfolioModel, key: SubscriptionKey) : PortfolioFragmentSubscription(model, key) {
    val longPressPopup = PortfolioLongPressPopupProvider()
}
