/*
 * Extends the recurring investment subscription so row view holders can ask it for company logos.
 * Each request is forwarded to a CompanyLogoRequester only when the running app is the global
 * trader type. When logo items change, the bound fragment's whole list is refreshed.
 */
package atws.activity.recurringinvesttment

import app.contracts.SecurityType
import atws.shared.activity.base.BaseSubscription
import atws.shared.logos.CompanyLogoRequester
import control.AppType

class ImpactRecurringInvestmentSubscription(
    key: BaseSubscription.SubscriptionKey
) : RecurringInvestmentSubscription(key),
    RecurringInvestmentViewHolder.ViewHolderListener,
    CompanyLogoRequester.LogoListener {

    companion object {
        /**
         * The app type is read once, when the companion is first loaded. The view holder reads the
         * same value through isGlobalTrader.
         */
        private val globalTraderApp = AppType.currentApp() == AppType.GLOBAL_TRADER
        val isGlobalTrader get() = globalTraderApp
    }

    val logoController: CompanyLogoRequester = CompanyLogoRequester(this)

    override fun onLogoRequested(
        recInvId: String,
        conId: Int,
        secType: SecurityType?,
        logoTheme: String
    ) {
        if (globalTraderApp) {
            logoController.requestLogo(
                recInvId,
                conId,
                secType,
                logoTheme
            )
        }
    }

    override fun onItemsChanged(itemIds: List<String>) {
        fragment?.refreshAsync()
    }

    override fun getSubscriptionName() = "ImpactRecurringInvestmentSubscription"
}
