/*
 * Hosts the contract search screen: a row of industries above a child fragment that lists
 * contracts, with extra behaviour when a swap contract or fund family is passed in.
 * onCreateGuarded2 copies the arguments into fields, then initContent picks the header text, wires
 * the IndustryAdapter and, from the subscription's current key, either reloads an industry, shows
 * recent records or shows the popular state. Selecting an industry, loading industries or failing
 * to load them is handled by companion functions that take the fragment explicitly. Contract lists
 * are shown by swapping in a new ImpactQuotesPredefinedFragment, which calls back into
 * loadPredefinedQuotes.
 */
package atws.impact.search.scanner

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactQueryContractSubscription
import atws.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import atws.impact.search.IndustryAdapter
import atws.impact.search.IndustryAdapter.Industry
import atws.impact.search.TopImpactCompaniesSwapRequest
import atws.shared.app.Analytics
import atws.shared.ui.SelectableAdapter
import atws.shared.util.BaseUIUtil
import app.contract.selection.ContractSelectedParcelable
import control.AppType
import control.Record
import app.quote.QuotePersistentItem
import resources.StringResources
import app.logging.StringUtils
import utils.CommonUtils2

internal class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {
    /**
     * Read from the arguments; hides the industries header when false and is what
     * isImpactSearchMode reports.
     */
    private var industryFilter = false
    private var swapContractSearch = false
    /**
     * Zero means no swap. Any other value adds a "similar to" entry to the industries and switches
     * the disclaimer texts to their ticker forms.
     */
    private var swapConid: Int = 0
    private var swapSymbol: String? = null
    /**
     * When not empty, the header shows the fund swap description instead of the industry title.
     */
    private var fundFamilyConidex: String? = null
    /**
     * Only ever compared with true, so null and false pick the same header text.
     */
    private var usNativeFundSwap: Boolean? = null
    private var industryList: RecyclerView? = null
    private var industryAdapter: IndustryAdapter? = null
    private var industriesFooterHolder: View? = null
    private var industriesFooter: TextView? = null

    override fun getSubscriptionName() = "ImpactQuoteListContainerFragment"

    override fun getLayoutId10(): Int = R.layout.impact_quote_list_container_fragment

    override fun initContent(view: View) {
        val industriesHeader = view.findViewById(R.id.industries_header) as TextView

        // A header hidden here can still be shown again by the fund family branch below, which
        // sets it to VISIBLE.
        if (!industryFilter) {
            industriesHeader.visibility = View.GONE
        } else {
            industriesHeader.setText(if (AppType.globalTrader()) R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY else R.string.IMPACT_TOP_SCORES_BY_INDUSTRY)
        }

        // The swap description is built as link text, and LinkMovementMethod is needed for those
        // links to react to taps.
        if (StringUtils.isNotEmpty(fundFamilyConidex)) {
            val textResourceId = if (usNativeFundSwap == true) R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND else R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND
            industriesHeader.text = BaseUIUtil.formatFragmentLinkText(textResourceId, swapSymbol, this)
            industriesHeader.movementMethod = LinkMovementMethod.getInstance()
            industriesHeader.visibility = View.VISIBLE

            // Hide the loader and headers, show the search hint
            getNoResultsText().visibility = View.INVISIBLE
            getNoResultsMessage().visibility = View.VISIBLE
            getNoResultsMessage().setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
            getListLoading().visibility = View.INVISIBLE
            getRecentHeader().visibility = View.INVISIBLE
        }

        industryList = view.findViewById(R.id.industry_list) as RecyclerView
        industriesFooterHolder = view.findViewById(R.id.industries_footer_holder)
        industriesFooter = view.findViewById(R.id.industries_footer) as TextView
        // The industry list stays hidden until onIndustriesLoaded fills it.
        industryList?.visibility = View.GONE

        // The second argument is true only in swap mode (swapConid not zero).
        industryAdapter = IndustryAdapter(view.context, swapConid != 0)
        industryList?.adapter = industryAdapter
        // Both listeners forward to companion functions and pass this fragment in.
        industryAdapter?.setSelectionListener { adapter, positions, prevPositions -> onIndustrySelected(this, adapter, positions, prevPositions) }
        industriesFooterHolder?.setOnClickListener { v -> onFooterClicked(this, v) }

        // The cast throws unless the base class created an ImpactQueryContractSubscription.
        val subscription = (getOrCreateSubscription() as ImpactQueryContractSubscription)
        val currentKey = subscription.getCurrentKey()
        // A key held by the subscription means an industry was chosen before, so it is selected
        // again and its contracts reloaded.
        if (currentKey != null) {

            industryAdapter?.selectIndustryByCode(currentKey)
            val selectedIndustry = industryAdapter?.getSelectedItem()
            if (selectedIndustry != null) {
                showDisclaimer(selectedIndustry)
                subscription.loadIndustryContracts(view.context, selectedIndustry.id)
            } else {
                // If the list doesn't have any selected Industry - scroll to the Top
                (industryList?.layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
        } else {
            // In swap mode nothing more happens here; selection and loading wait for
            // onIndustriesLoaded.
            if (swapConid == 0) {
                val recent = subscription.loadAvailableRecords()
                // Recent records take priority: selection is cleared and those records are listed
                // with the recent layout.
                if (recent.isNotEmpty()) {
                    industryAdapter?.clearSelection()
                    showRecentHeader()
                    (industryList?.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    showContractList(subscription.getOrLoadInstruments(), true)
                } else {
                    val args = arguments
                    // Only the presence of this key is checked, not its value. In this branch
                    // contracts are not refreshed.
                    if (args != null && args.containsKey("atws.selectcontract.required_derivative_sec_type")) {
                        // Hide the app bar when a derivative sec type is required
                        (view.findViewById(R.id.appBarLayout) as View).visibility = View.GONE
                    } else {
                        industryAdapter?.clearSelection()
                        showPopularIndustries()
                        subscription.refreshContracts()
                    }
                }
            } else {
                // Nothing to do here - records are loaded at onIndustriesLoaded()
            }
        }
    }

    /**
     * If getSubscription returns null, nothing is requested and the listener is never called.
     */
    override fun loadPredefinedQuotes(currentData: String?, listener: ImpactQuotesPredefinedFragment.RecordsCallback) {
        getSubscription()?.requestInstrumentsForKey(requireContext(), currentData, listener)
    }

    /**
     * Sets the footer text for the chosen industry, then shows the footer through super. Global
     * trader builds always use the single global text.
     */
    override fun showDisclaimer(disclaimerData: Industry) {
        industriesFooterHolder?.visibility = View.VISIBLE
        // An id with the swap key marker belongs to the synthetic "similar to" entry built in
        // onIndustriesLoaded.
        if (disclaimerData.id.contains(TopImpactCompaniesSwapRequest.keyMarker())) {
            if (AppType.globalTrader()) {
                industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
            }
        } else {
            if (AppType.globalTrader()) {
                industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                // The ticker variant is used only when both swapConid and swapSymbol are set;
                // otherwise the industry name is inserted.
                val formatStringId = if (swapConid == 0 || swapSymbol == null) R.string.IMPACT_INDUSTRY_DISCLAIMER else R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER
                val symbol = if (swapConid == 0 || swapSymbol == null) disclaimerData.name else swapSymbol!!
                val disclaimerText = String.format(StringResources.getString(formatStringId), symbol)

                val spannableString = SpannableString(disclaimerText)
                // The search is case sensitive and finds the first match, so only that occurrence
                // of the symbol is bolded. For example, with symbol "XYZ" at index 10, the span
                // covers 10 to 13.
                val startIndexOfSymbol = disclaimerText.indexOf(symbol, 0, false)
                spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndexOfSymbol, startIndexOfSymbol + symbol.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                industriesFooter?.text = spannableString
            }
        }
        super.showDisclaimer(disclaimerData)
    }

    /**
     * Also clears the industry selection, so no chip stays highlighted over an emptied view.
     */
    override fun clearRootView() {
        super.clearRootView()
        industryAdapter?.clearSelection()
    }

    /**
     * Returns to the popular state: the old list is removed, the loader is shown and the
     * subscription is reset to fetch again.
     */
    override fun reloadQuotes() {
        removeChildFragment()
        showPopularIndustries()
        getSubscription()?.reset()
    }

    /**
     * The arguments are read before super runs, so the fields already hold their values during the
     * base class setup.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        arguments?.run {
            // The current value (false) is used as the default when the key is missing.
            industryFilter = getBoolean("atws.impact.search.scanner.industry_filter", industryFilter)
            swapContractSearch = getBoolean("atws.form.selectcontract.swap_contract_search", false)
            // Bundle.getBoolean returns false for a missing key, so this field is never null once
            // arguments exist.
            usNativeFundSwap = getBoolean("atws.mfund.exchange.isusnativefundswap")
            // Bundle.getInt returns 0 for a missing key, which means "no swap".
            swapConid = getInt("atws.form.selectcontract.swap_conid")
            swapSymbol = getString("atws.form.selectcontract.swap_symbol")
            fundFamilyConidex = getString("atws.form.selectcontract.fund_family_conidex")
        }
        super.onCreateGuarded2(savedInstanceState)
    }

    /**
     * Picks the layout id for the child list. Checks run in order: required derivative type, then
     * swap search, then return-to-parent with recent or industry, each with a GLOBAL or IMPACT
     * prefix. Example: not swap, not return-to-parent, recent list, non-global build gives
     * IMPACT_SEARCH_CONTRACTS_RECENT.
     */
    private fun getContractListType(isRecentList: Boolean): String {
        val contractListType = when {
            arguments?.containsKey("atws.selectcontract.required_derivative_sec_type") == true -> "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
            swapContractSearch -> if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP" else "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
            else -> {
                // The cast throws if the host activity is not a BaseQueryContractActivity.
                val isReturnToPortfolio = (activity as BaseQueryContractActivity).isReturnToParent
                when {
                    isReturnToPortfolio -> if (isRecentList) {
                        if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    } else {
                        if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    }
                    else -> if (isRecentList) {
                        if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
                    } else {
                        if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY"
                    }
                }
            }
        }
        return contractListType
    }

    /**
     * Opens a bottom sheet titled with the industry name, with text picked the same way as the
     * footer text in showDisclaimer.
     */
    private fun showDisclaimerDialog(industry: Industry) {
        ImpactSearchDisclaimerBottomSheetDialog().apply {
            arguments = Bundle().apply {
                putString("atws.activity.title", industry.name)
                val disclaimerText = if (industry.id.contains(TopImpactCompaniesSwapRequest.keyMarker())) {
                    if (AppType.globalTrader()) R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_ else R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR
                } else {
                    if (AppType.globalTrader()) R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_ else R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY
                }
                // Placeholders are replaced as plain text. %1$s becomes the industry name and %2$s
                // the swap symbol, or an empty string when there is none.
                val text = StringResources.getString(disclaimerText).run {
                    if (contains("%1\$s", true)) replace("%1\$s", industry.name, false) else this
                }.run {
                    if (contains("%2\$s", true)) replace("%2\$s", swapSymbol ?: "", false) else this
                }
                putString("atws.activity.text", text)
            }
        }.show(parentFragmentManager, "DISCLAIMER")
    }

    /**
     * Shows "popular" in the header and turns on the loader until refreshed contracts arrive
     * through showContractList.
     */
    private fun showPopularIndustries() {
        getRecentHeader().visibility = View.VISIBLE
        getRecentHeader().setText(R.string.IMPACT_POPULAR)
        getNoResults().visibility = View.GONE
        getListLoading().visibility = View.VISIBLE
    }

    override fun isImpactSearchMode(): Boolean = industryFilter

    /**
     * Does nothing if there is no activity, if it is not a BaseQueryContractActivity, or if it is
     * finishing, so no fragment transaction runs on a dying activity.
     */
    override fun showContractList(items: List<*>, isRecentData: Boolean) {
        activity?.run {
            if ((this !is BaseQueryContractActivity) || isFinishing) return
            getListLoading().visibility = View.GONE
            getNoResults().visibility = View.GONE

            val quotesFragment = ImpactQuotesPredefinedFragment()
            quotesFragment.arguments = Bundle().apply {
                // Each record becomes a QuotePersistentItem keyed by its contract key and is then
                // updated from the same record by index. A null record gives an item with a null
                // key.
                val quotesInstruments = items
                        .map { record -> QuotePersistentItem((record as Record?)?.contractKey()) }
                        .mapIndexed { index: Int, item: QuotePersistentItem ->
                            item.updateFrom(items[index] as Record?)
                            ContractSelectedParcelable(item)
                        }.toTypedArray()

                putParcelableArray("atws.quotes.contracts", quotesInstruments)
                putString("atws.quotes.pageName", "")
                putString("atws.layout_id", getContractListType(isRecentData))
                // Redirect is on when the activity returns to its parent or has a redirect target.
                putBoolean("atws.selectcontract.redirect", isReturnToParent || hasRedirectTarget())
                // Logos are hidden only for a recent list outside swap search.
                putBoolean("atws.show_logos", swapContractSearch || !isRecentData)
                // Null when a recent list is shown, because onIndustrySelected clears the key
                // first.
                putString("impact.search.industry_code", (this@ImpactQuoteListContainerFragment.getSubscription() as ImpactQueryContractSubscription).getCurrentKey())
            }

            // The child asks this container for more records, and loadPredefinedQuotes passes the
            // request to the subscription.
            quotesFragment.setQuotesLoader(this@ImpactQuoteListContainerFragment)
            childFragmentManager.beginTransaction().run {
                replace(R.id.contract_list_fragment_frame, quotesFragment)
                // commitNow replaces the child right away, before this method returns.
                commitNow()
            }
        }
    }

    /**
     * Selection is handled by the child quotes fragment, not here.
     */
    override fun onRecordSelected(record: Record) {
        //no-op
    }

    /**
     * Here this callback only logs the industries load failure and shows a snackbar on the UI
     * thread.
     */
    override fun onPostInit() {
        CommonUtils2.logError("QuoteListContainerFragment - Could not load industries.")
        postToUi { showIndustriesLoadError(this) }
    }

    /**
     * Posted to the UI thread because the adapter and views are changed in the companion handler.
     */
    override fun onIndustriesLoaded(industries: ArrayList<Industry>, currentKey: String?) {
        postToUi { onIndustriesLoaded(this, industries, currentKey) }
    }

    companion object {
        /**
         * Returns null when there are no arguments. The derivative key is copied only when
         * present, because other code checks whether the key exists, not its value.
         */
        fun buildArguments(arguments: Bundle?, showIndustryFilter: Boolean): Bundle? = arguments?.run {
            Bundle().apply {
                putBoolean("atws.impact.search.scanner.industry_filter", showIndustryFilter)
                putBoolean("atws.form.selectcontract.swap_contract_search", arguments.getBoolean("atws.form.selectcontract.swap_contract_search", false))
                putBoolean("atws.mfund.exchange.isusnativefundswap", arguments.getBoolean("atws.mfund.exchange.isusnativefundswap"))
                putInt("atws.form.selectcontract.swap_conid", arguments.getInt("atws.form.selectcontract.swap_conid"))
                putString("atws.form.selectcontract.swap_symbol", arguments.getString("atws.form.selectcontract.swap_symbol"))
                putString("atws.form.selectcontract.fund_family_conidex", arguments.getString("atws.form.selectcontract.fund_family_conidex"))
                if (arguments.containsKey("atws.selectcontract.required_derivative_sec_type")) {
                    putString("atws.selectcontract.required_derivative_sec_type", arguments.getString("atws.selectcontract.required_derivative_sec_type"))
                }
            }
        }

        private fun showIndustriesLoadError(fragment: ImpactQuoteListContainerFragment) {
            fragment.showSnackbar(StringResources.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES))
        }

        private fun onIndustriesLoaded(fragment: ImpactQuoteListContainerFragment, industries: ArrayList<Industry>, currentKey: String?) {
            // If we has swapConid extra = inject this element to the top of the lits
            if (fragment.swapConid != 0) {
                // The synthetic entry's id is built from swapConid and its label is the "similar
                // to" text followed by the swap symbol.
                val alroLix = Industry(TopImpactCompaniesSwapRequest.buildKey(fragment.swapConid), "${StringResources.getString(R.string.IMPACT_SIMILAR_TO)} ${fragment.swapSymbol}", "ind_similar")
                // Relies on Industry equality to avoid adding a duplicate.
                if (!industries.contains(alroLix)) industries.add(0, alroLix)// if TopImpact list has similar company for swapConid we don't need to inject it to the top of the lits as it is already there
            }
            fragment.industryAdapter?.setIndustries(industries)
            fragment.industryList?.visibility = View.VISIBLE
            val subscription = (fragment.getSubscription() as ImpactQueryContractSubscription)
            // A stored key only reselects its entry. With no key in swap mode, the "similar to"
            // entry is selected, described and loaded, so the swap screen opens with that entry
            // already chosen.
            if (currentKey != null) {
                fragment.industryAdapter?.selectIndustryByCode(currentKey)
            } else if (fragment.swapConid != 0) {
                fragment.industryAdapter?.selectIndustryByCode(TopImpactCompaniesSwapRequest.buildKey(fragment.swapConid))
                fragment.showDisclaimer(Industry(TopImpactCompaniesSwapRequest.buildKey(fragment.swapConid), "${StringResources.getString(R.string.IMPACT_SIMILAR_TO)} ${fragment.swapSymbol}", "ind_similar"))
                subscription.loadIndustryContracts(fragment.requireContext(), TopImpactCompaniesSwapRequest.buildKey(fragment.swapConid))
            }
            // Make sure that Selected Industry is visible to the user
            fragment.industryAdapter?.selectedPositions?.run {
                // Scrolls to the first selected position, offset 35dp from the edge.
                if (isNotEmpty()) {
                    (fragment.industryList?.layoutManager as LinearLayoutManager)
                            .scrollToPositionWithOffset(get(0), BaseUIUtil.dpToPx(35))
                }
            }

        }

        /**
         * The old child list is removed first. A null selection (deselect) falls back to recent
         * records or, if there are none, the popular state; otherwise the chosen industry is
         * described and its contracts loaded.
         */
        private fun onIndustrySelected(fragment: ImpactQuoteListContainerFragment, adapter: SelectableAdapter<*, *>, positions: IntArray?, prevPositions: IntArray?) {
            val industry = (adapter as IndustryAdapter).getSelectedItem()
            val subscription = (fragment.getSubscription() as ImpactQueryContractSubscription)
            fragment.removeChildFragment()
            if (industry == null) {
                val recent = subscription.loadAvailableRecords()
                if (recent.isNotEmpty()) {
                    fragment.showRecentHeader()
                    // Clearing the key makes showContractList pass a null industry code for the
                    // recent list.
                    subscription.setCurrentKey(null)
                    fragment.showContractList(subscription.getOrLoadInstruments(), true)
                } else {
                    fragment.showPopularIndustries()
                    subscription.refreshContracts()
                }
            } else {
                fragment.showDisclaimer(industry)
                subscription.loadIndustryContracts(fragment.requireContext(), industry.id)
            }
        }

        private fun onFooterClicked(fragment: ImpactQuoteListContainerFragment, v: View) {
            val industry = fragment.industryAdapter?.getSelectedItem() // It could be undefined if user clicks before data arrived from server
            if (industry != null) {
                fragment.showDisclaimerDialog(industry)
            } else {
                // No dialog opens; the early tap is only logged and reported to Analytics as an
                // exception event.
                val message = "At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
                CommonUtils2.logError(message)
                Analytics.logEvent(Analytics.Event.EXCEPTION, NullPointerException(), message)
            }
        }
    }
}
