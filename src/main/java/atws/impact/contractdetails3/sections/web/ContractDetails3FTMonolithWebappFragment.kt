/*
 * Shows a REST web-app section of the contract details screen only for records that have an
 * underlying conid. On each record update the fragment passes that conid into the subscription's
 * web-app parameters, and the URL is built by ReplaceParamUrlLogic. The subscription also relays
 * account selection: it registers an account listener when it is created, stores an account that
 * arrives while no matching fragment is available, and hands it over in applyPendingAccount. The
 * listener is removed as soon as a fragment attaches.
 */
package atws.impact.contractdetails3.sections.web

import account.Account
import account.AccountFilter
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.contracts.ComboContract
import control.Control
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.quote.QuotePersistentItem
import app.contractdetails.subscription.ContractDetailsSubscription
import melneno.WebAppType
import java.util.concurrent.atomic.AtomicReference

class ContractDetails3FTMonolithWebappFragment : ContractDetailsWebappFragment<ContractDetails3FTMonolithWebappFragment.FTMonolithSubscription>() {

    override fun setRecord2(record: Record) {
        super.setRecord2(record)
        // A record without an underlying conid leaves the parameters as they are.
        record.getUnderlyingConid()?.let { conid ->
            subscription.setUnderlyingConid(conid)
        }
    }

    override fun getRowFlags(): FlagSet =
        requiredFields

    override fun getWebAppType(): WebAppType =
            WebAppType.RestApi_SSO_JSI

    override fun supportsRefresh(): Boolean =
            true

    override fun isWebAppReady(): Boolean =
            true

    override fun isSectionVisible(): Boolean =
        // Shown only when the record has an underlying conid
        sectionRecord?.getUnderlyingConid() != null

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, params: WebAppParams?): FTMonolithSubscription {
        // The section record must exist before the subscription is created; otherwise this throws
        // IllegalStateException.
        val record = sectionRecord ?: throw IllegalStateException("Record object is missed")
        return FTMonolithSubscription(subscriptionKey, params, record)
    }

    override fun getFragmentName(): String =
        "ContractDetails3FTMonolithWebappFragment"

    class FTMonolithSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        params: WebAppParams?,
        private val record: Record
    ) : ContractDetailsSubscription(subscriptionKey, params) {
        /**
         * Holds at most one pending account; a newer selection replaces an older one.
         */
        private val selectedAccount = AtomicReference<Account?>(null)
        private val accountListener = AccountFilter { onAccountSelected(it) }

        override fun getSubscriptionName(): String =
            "ContractDetails3FTMonolithWebappSubscription"

        init {
            // Registered at construction, so selections made before any fragment attaches still
            // reach this subscription.
            Control.getInstance().addAccountListener(accountListener)
        }

        private fun onAccountSelected(selectedAccount: Account?) {
            if (selectedAccount != null) {
                val currentFragment = getFragment()
                // The account goes straight to the fragment when one of this type is attached;
                // otherwise it waits in selectedAccount.
                if (currentFragment is ContractDetails3FTMonolithWebappFragment) {
                    currentFragment.accountSelected(selectedAccount)
                } else {
                    // Keep the account until a fragment is available
                    this.selectedAccount.set(selectedAccount)
                }
            }
        }

        override fun onFragmentAttached(fragment: BaseFragmentHost?) {
            // From the first attach on, no more account callbacks arrive, but an account already
            // stored stays until applyPendingAccount or resetPendingAccount.
            Control.getInstance().removeAccountListener(accountListener)
            super.onFragmentAttached(fragment)
        }

        override fun fillCdDataBuilder(cdDataBuilder: QuotePersistentItem.Builder) {
            super.fillCdDataBuilder(cdDataBuilder)
            // After the parent fills the builder, the hosting activity, if there is one, is
            // finished.
            val act = activity as BaseActivity?
            act?.finish()
        }

        /**
         * Subscription also waits until the record has an underlying conid, which matches the
         * visibility rule of the fragment.
         */
        override fun isReadyToSubscribe(): Boolean =
            super.isReadyToSubscribe() && record.getUnderlyingConid() != null

        override fun resetPendingAccount() {
            // Clears the stored account before the parent reset, so a later applyPendingAccount
            // finds nothing.
            selectedAccount.set(null)
            super.resetPendingAccount()
        }

        override fun applyPendingAccount(fragment: BaseFragmentHost) {
            super.applyPendingAccount(fragment)
            // getAndSet(null) makes sure a stored account is delivered at most once.
            val nextSelectedAccount = selectedAccount.getAndSet(null)
            if (nextSelectedAccount != null && fragment is ContractDetails3FTMonolithWebappFragment) {
                fragment.accountSelected(nextSelectedAccount)
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            return ReplaceParamUrlLogic(params, this)
        }

        fun setUnderlyingConid(underlyingConid: String) {
            // Only the first conid is kept; later calls leave an existing value alone. With no
            // parameters nothing is stored.
            if (params?.getConidExtra() == null) {
                params?.setConidExtra(ComboContract(underlyingConid).getConId())
            }
        }
    }

    companion object {
        /**
         * One shared field set, returned by getRowFlags for every instance.
         */
        val requiredFields = FlagSet(MarketDataField.tag447).add(MarketDataField.tag135)
    }
}
