/*
 * Shows recently searched contracts for the non-impact search mode, or an empty state that
 * suggests searching by symbol, company name or ISIN. On each resume, initContent checks the
 * subscription's stored records. With none, it removes the child list and shows the empty state.
 * Otherwise it shows the recent header and turns the records into parcelables for a
 * QuotesPredefinedFragment placed in the list frame. A CompanyLogoHolder over the active quote
 * container is bound by refreshQuotes and, while visible, keeps the no-results panel hidden.
 */
package atws.activity.selectcontract

import android.os.Bundle
import android.view.View
import atws.activity.quotes.QuotesPredefinedFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactQueryContractSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import app.contractsearch.CompanyLogoHolder
import app.contractsearch.QuoteListSubscription
import control.Record
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable
import resources.StringResources

class QuoteListContainerFragment : BaseQuoteListContainerFragment() {
    /**
     * Created in onViewReady and cleared in onReleaseResources, so every use goes through a
     * null-safe call.
     */
    private var quoteController: CompanyLogoHolder? = null

    override fun getSubscriptionName(): String {
        return "QuoteListContainerFragment"
    }

    override fun isImpactSearchMode(): Boolean {
        return false
    }

    override fun getLayoutId10(): Int {
        return R.layout.quote_list_container_fragment
    }

    override fun initContent(view: View) {
        val subscription = getOrCreateSubscription() as ImpactQueryContractSubscription
        if (subscription.loadAvailableRecords().isEmpty()) {
            reloadQuotes()
        } else {
            showRecentHeader()
            showContractList(subscription.getOrLoadInstruments(), true)
        }
    }

    /**
     * Unlike the base version, this also passes the conidExchange argument and builds a
     * QuoteListSubscription.
     */
    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactQueryContractSubscription {
        val arguments = arguments
        val requiredDerivativeSecType = arguments?.getString("atws.selectcontract.required_derivative_sec_type")
        val conidExchange = arguments?.getString("atws.activity.conidExchange")
        return QuoteListSubscription(subscriptionKey, isImpactSearchMode(), requiredDerivativeSecType, conidExchange)
    }

    override fun showContractList(contracts: List<*>, isTopContract: Boolean) {
        val subscription = getOrCreateSubscription() as ImpactQueryContractSubscription
        // The check is on the subscription's stored records, not on the contracts argument, so an
        // empty stored set leaves the view untouched even when contracts are passed in.
        if (subscription.loadAvailableRecords().isNotEmpty()) {
            val activity = activity
            // Nothing is shown unless the host is a BaseSelectContractActivity that is not
            // finishing, since the redirect flag below is read from it.
            if (activity is BaseSelectContractActivity && !activity.isFinishing()) {
                getListLoading().visibility = View.GONE
                getNoResults().visibility = View.GONE
                val predefinedQuotesFragment = QuotesPredefinedFragment()
                val bundle = Bundle()
                val listOfContracts = arrayOfNulls<ContractSelectedParcelable>(contracts.size)
                var i = 0
                val length = contracts.size
                while (i < length) {
                    val record = contracts[i] as Record?
                    val quoteCollectionItem = QuotePersistentItem(record?.conidExchange())
                    quoteCollectionItem.updateFrom(record)
                    listOfContracts[i] = ContractSelectedParcelable(quoteCollectionItem)
                    i++
                }
                bundle.putParcelableArray("atws.quotes.contracts", listOfContracts)
                bundle.putString("atws.quotes.pageName", "")
                bundle.putString("atws.layout_id", "RECENT_CONTRACTS")
                bundle.putBoolean("atws.gfis_data_in_use", false)
                // Tells the child list to redirect on selection when the activity either returns
                // to its parent or has a redirect target.
                bundle.putBoolean("atws.selectcontract.redirect", activity.isReturnToParent() || activity.hasRedirectTarget())
                bundle.putBoolean("atws.show_logos", true)
                bundle.putString("impact.search.industry_code", (getSubscription() as ImpactQueryContractSubscription).getCurrentKey())
                predefinedQuotesFragment.arguments = bundle
                predefinedQuotesFragment.setClickListener(this)
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(R.id.contract_list_fragment_frame, predefinedQuotesFragment)
                // commitNow makes the new list visible to isContractListShown straight away.
                transaction.commitNow()
            }
        }
    }

    override fun onRecordSelected(record: Record) {
        val activity = activity
        if (activity is QueryContractActivity) {
            activity.selectContract(record)
        }
    }

    override fun loadPredefinedQuotes(layoutId: String?, recordsCallback: ImpactQuotesPredefinedFragment.RecordsCallback) {
    }

    override fun reloadQuotes() {
        removeChildFragment()
        showEmptyState()
    }

    override fun onReleaseResources() {
        quoteController = null
        super.onReleaseResources()
    }

    fun showEmptyState() {
        // Example: while the logo holder shows a quote, the panel stays gone but its texts are
        // still reset; with no holder, or a hidden one, the panel is shown.
        val visibility = if (quoteController?.isVisible == true) {
            View.GONE
        } else {
            View.VISIBLE
        }
        getNoResults().visibility = visibility
        getListLoading().visibility = View.GONE
        getRecentHeader().visibility = View.GONE
        getNoResultsText().text = StringResources.getString(R.string.NO_RECENT_SEARCHES)
        getNoResultsMessage().text = StringResources.getString(R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN)
        getNoResultsMessage().setOnClickListener(null)
    }

    fun postRefresh(record: Record) {
        // refreshQuotes is posted to the UI thread because it updates views, so this can be called
        // from any thread.
        BaseUIUtil.runOnUiThread(Runnable { refreshQuotes(this@QuoteListContainerFragment, record) })
    }

    /**
     * The logo holder is registered on refresh; onResumeGuarded unregisters it only after the base
     * resume logic has run initContent.
     */
    override fun onRefreshed() {
        quoteController?.registerLogo()
        super.onRefreshed()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        quoteController?.unregisterLogo()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        quoteController = CompanyLogoHolder(view.findViewById(R.id.active_quote_container))
    }

    companion object {
        fun refreshQuotes(fragment: QuoteListContainerFragment, record: Record) {
            // Returns without binding once the fragment has no base activity.
            if (fragment.getBaseActivity() == null) {
                return
            }

            val quoteController = fragment.quoteController
            quoteController?.bind(record, fragment)

            val isVisible = fragment.quoteController?.isVisible

            // The panel is hidden only while the bound quote is visible and no list fills the
            // frame; this code never makes the panel visible.
            if (isVisible == true && !fragment.isContractListShown()) {
                fragment.getNoResults().visibility = View.GONE
            }
        }
    }
}
