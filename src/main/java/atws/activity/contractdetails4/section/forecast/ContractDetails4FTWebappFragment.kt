/*
 * Base for the FT web app sections of contract details, built on
 * ContractDetails4BaseWebappFragment with a fixed layout. Its WebappSubscription builds a record
 * binder only when market data is enabled. That binder hands the record's contract id to the web
 * app init data before loading finishes, and forwards records only while fragment updates are
 * enabled. createUrlLogic is final and goes through the overridable newUrlLogic, so subclasses
 * change URL building there. WebappUrlLogic ignores the account for both account parameters and
 * appends the quote originator as a from parameter.
 */
package atws.activity.contractdetails4.section.forecast

import account.Account
import app.contracts.ComboContract
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails.ReplaceParamUrlLogic
import atws.activity.contractdetails4.ContractDetails4Host
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4BaseWebappFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import control.FixTagChangesSet
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlBuilder

abstract class ContractDetails4FTWebappFragment<SubsT : ContractDetails4FTWebappFragment.WebappSubscription> : ContractDetails4BaseWebappFragment<SubsT>() {

    override fun getLayoutResId(): Int = R.layout.web_driven_layout_with_gfis

    /** Whether the section shows the whole FT web app rather than one of its parts. */
    open fun isMonolith(): Boolean = false

    /** Whether one subscription serves the section for every contract. */
    open fun isSingleSubscription(): Boolean = false

    abstract class WebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        mktDataEnabled: Boolean
    ) : ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled) {

        /**
         * Default for FT subscriptions; the related and underlying subclasses return false.
         */
        override fun shouldFinishActivity(): Boolean = true

        override fun createRecordBinder(): FragmentRecordBinder? {
            // Without market data no binder is built, so the conid step below never runs.
            if (!isMktDataEnabled) {
                return null
            }
            // The !! asserts that sectionMktDataFlags is non-null whenever market data is enabled;
            // a null throws NullPointerException here.
            return object : FragmentRecordBinder(record, sectionDescriptor.sectionMktDataFlags(getSectionLogic().requireContractDetails())!!, null) {
                override fun deliverRecord(fragment: ContractDetails4Host, record: Record, subscription: FixTagChangesSet?) {
                    val contractId = record.conIdText
                    // Passes the contract id to the web app once, before loading has finished.
                    if (isMktDataEnabled && !isFinishedLoading && contractId != null) {
                        // ComboContract turns conIdText into the numeric conId; with no initData
                        // only the update flag below changes.
                        initData?.let { it.setConid(ComboContract(contractId).conId) }
                        // A record with a null conIdText before loading finishes does not set
                        // this, so that record is forwarded only if updates were already enabled.
                        setFragmentUpdateEnabled(true)
                    }
                    if (isFragmentUpdateEnabled()) {
                        super.deliverRecord(fragment, record, subscription)
                    }
                }
            }
        }

        open fun newUrlLogic(
            params: WebAppParams?,
            subscription: WebappSubscription,
            usePageId: Boolean,
            cdData: ContractDetailsViewModel
        ): WebappUrlLogic = WebappUrlLogic(params, subscription, usePageId, cdData)

        override fun getSubscriptionName(): String = "ContractDetails4FTWebappSubscription"

        /**
         * isMktDataEnabled doubles as usePageId here, which the underlying subclass uses to choose
         * its contract id.
         */
        final override fun createUrlLogic(): RestWebAppUrlLogic =
            newUrlLogic(initData, this, isMktDataEnabled, getSectionLogic().requireContractDetails())
    }

    open class WebappUrlLogic(
        params: WebAppParams?,
        subscription: WebappSubscription,
        private val enabled: Boolean,
        private val cdData: ContractDetailsViewModel
    ) : ReplaceParamUrlLogic(params, subscription) {

        /**
         * Both account parameters ignore the account argument.
         */
        override fun getAccountParamFrom(account: Account): String = ""
        override fun getAccountParamTo(account: Account): String = ""

        /**
         * composeURL can throw URLComposeException, raised from the base composition.
         */
        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            return super.composeURL(holder).apply {
                val originator = cdData.contractDetailsData.quoteItem.originator
                // Without an originator the URL stays as the base composed it; with one, a from
                // parameter carrying it is appended.
                if (originator != null) {
                    UrlBuilder.appendParam(this, "from", originator)
                }
            }
        }
    }
}
