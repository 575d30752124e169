/*
 * Feeds the trade launchpad bottom sheet with portfolio records and also listens for account
 * updates. It does not hold the fragment directly: it reaches the fragment only by a safe cast, so
 * each event is dropped when the fragment is not an ImpactTradeLaunchpadBottomSheet. The
 * account-update stream is started and stopped together with the portfolio subscription. The
 * market-data columns are the parent's columns plus one extra field.
 */
package impact.launchpad

import account.AccountAnnotateData
import account.AccountDataSubscriptions
import androidx.fragment.app.FragmentActivity
import app.contracts.ComboContract
import app.contracts.ContractOpener
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.quote.QuotePersistentItem
import atws.activity.portfolio.PortfolioSubscription
import atws.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateBoundSubscription
import control.Record
import utils.NumberUtils

class ImpactTradeLaunchpadSubscription(key: SubscriptionKey) : PortfolioSubscription(key), AccountDataSubscriptions.Listener {

    /**
     * Listens only to the ACCOUNT_UPDATES stream and routes each update to onAccountUpdate.
     */
    private val accountUpdates = AccountDataSubscriptions.Subscription(
        arrayOf(AccountDataSubscriptions.ACCOUNT_UPDATES),
        this::onAccountUpdate
    )

    override fun getSubscriptionName(): String = "ImpactTradeLaunchpadSubscription"

    override fun onRecordsChanged() {
        (fragment as? ImpactTradeLaunchpadBottomSheet)?.refreshRecents()
    }

    override fun onAccountUpdate(
        subscription: ComboContract?,
        accountId: String?,
        key: String?,
        value: String?,
        annotateData: AccountAnnotateData?
    ) {
        // Reacts only to updates from the ACCOUNT_UPDATES subscription whose key is numeric. Any
        // other update is ignored.
        if (AccountDataSubscriptions.ACCOUNT_UPDATES == subscription && NumberUtils.isNumeric(key)) {
            (fragment as? ImpactTradeLaunchpadBottomSheet)?.showFundAccountOnly()
        }
    }

    override fun onSubscribe() {
        // Account updates are started before the base subscription and stopped after it, so they
        // stay active for the whole portfolio subscription.
        accountUpdates.subscribe()
        super.onSubscribe()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accountUpdates.unsubscribe()
    }

    override fun createColumns(): FlagSet {
        val flagSet = super.createColumns()
        // Starts from the parent's column set and adds tag455 to it.
        flagSet.addFlag(MarketDataField.tag455)
        return flagSet
    }

    fun openContractDetails(record: Record, openCDCallback: Runnable) {
        // Nothing happens, and the callback never runs, when there is no host activity. The host
        // activity is assumed to be a FragmentActivity.
        hostActivity()?.let {
            ContractOpener().openRequestThen(
                ProgressState(), it as FragmentActivity,
                QuotePersistentItem.Builder(ComboContract(record.conId)).withSourceAccount(record.sourceAccount),
                openCDCallback
            )
        }
    }
}
