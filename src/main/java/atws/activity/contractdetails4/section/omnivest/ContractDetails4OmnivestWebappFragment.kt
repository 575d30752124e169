/*
 * Shows a contract-details section as a web app whose URL gets the contract's symbol and exchange,
 * and whose contract id can come from the page id. The fragment builds an OmnivestSubscription,
 * and the subscription builds two helpers. An OmnivestUrlLogic composes the URL from the contract
 * details quote item. When market data is enabled, an OmnivestSubscriptionLogic record binder also
 * receives market data records. The binder stores the combo's conid extra in the web app params
 * once. After that it forwards records to the base binder only while the subscription is active.
 */
package atws.activity.contractdetails4.section.omnivest

import account.Account
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.contractdetails4.ContractDetails4Host
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4BaseWebappFragment
import atws.activity.contractdetails4.section.ContractDetails4BaseWebappFragment.WebappSubscription
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import app.contracts.ComboContract
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import ssoserver.RestWebAppSsoParamsMgr.ParamsHolder

class ContractDetails4OmnivestWebappFragment : ContractDetails4BaseWebappFragment<ContractDetails4OmnivestWebappFragment.OmnivestSubscription>() {
    override fun isMktDataAllowed() = true

    override fun createSubscription(
        key: SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ) = OmnivestSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled)

    override fun getSubscriptionName() = "ContractDetails4OmnivestWebappFragment"

    class OmnivestSubscription(
        key: SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record,
        fragLogic: ContractDetails4SectionFragLogic, mktDataEnabled: Boolean
    ) : WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {
        /**
         * The flags come from the section descriptor's market data flags. This binder exists only
         * when createRecordBinder finds market data enabled.
         */
        inner class OmnivestSubscriptionLogic(record: Record, flags: FlagSet?) : FragmentRecordBinder(record, flags!!, null) {
            override fun deliverRecord(fragment: ContractDetails4Host, record: Record, x: FixTagChangesSet?) {
                val s = record.comboDescription()
                // isConidSent makes this a one-time step per subscription. The first record
                // carrying a combo description sets conidExtra. Later records, even with a
                // different description, leave it unchanged.
                if (isMktDataEnabled && !isConidSent && s != null) {
                    webAppParams?.conidExtra = ComboContract(s).toConidExtra()
                    isConidSent = true
                }
                // Records that arrive while the subscription is inactive are dropped, not queued.
                if (isSubscriptionActive) super.deliverRecord(fragment, record, x)
            }
        }

        override fun getSubscriptionName(): String = "ContractDetails4OmnivestWebappSubscription"

        /**
         * alternateQuote takes the market data flag, so enabling market data also switches
         * getContractId to the page id.
         */
        override fun createUrlLogic() = buildUrlLogic(webAppParams, this, isMktDataEnabled, getSectionLogic().requireContractDetails())

        private fun buildUrlLogic(params: WebAppParams?, subscription: OmnivestSubscription,
                                  alternateQuote: Boolean, cdData: ContractDetailsViewModel) =
            OmnivestUrlLogic(params, subscription, alternateQuote, cdData)

        override fun createRecordBinder(): FragmentRecordBinder? {
            // With market data disabled there is no binder, so no records are delivered to this
            // section.
            if (!isMktDataEnabled) return null
            return OmnivestSubscriptionLogic(record, sectionDescriptor.sectionMktDataFlags(getSectionLogic().requireContractDetails()))
        }

        override fun shouldSkipPendingUpdates(): Boolean = false
    }

    class OmnivestUrlLogic(params: WebAppParams?, subscription: OmnivestSubscription,
                           private val alternateQuote: Boolean, private val cdData: ContractDetailsViewModel) : ReplaceParamUrlLogic(params, subscription) {
        /**
         * Both account parameters are supplied as empty strings, so the composed URL carries no
         * account id or account type value.
         */
        override fun accountIdParam(account: Account): String = ""

        override fun accountTypeParam(account: Account): String = ""

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: ParamsHolder): StringBuilder {
            // Starts from the base URL and then fills two placeholders: {symbol} from the quote
            // item's underlying and {exchange} from its quoteKey. When either value is null, its
            // replaceParam call is skipped and that placeholder is left untouched.
            return super.composeURL(holder).apply {
                val quoteItem = cdData.contractDetailsData.quoteItem()
                quoteItem.underlying?.let {
                    replaceParam(this, "symbol", "{symbol}", it)
                }
                quoteItem.quoteKey?.let {
                    replaceParam(this, "exchange", "{exchange}", it)
                }
            }
        }

        override fun getContractId(): Int? {
            // For example, with market data enabled (alternateQuote true) the id is the base
            // pageId; otherwise the base contract id is used.
            return if (alternateQuote) super.pageId
            else super.getContractId()
        }
    }
}
