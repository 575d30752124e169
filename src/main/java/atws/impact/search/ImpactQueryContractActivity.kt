/*
 * Drives a contract search screen that switches between two panels: a type-ahead result list and a
 * suggestions container. The suggestions container holds either a tabbed pager of quote lists and
 * scanners or a single quote list fragment. The inherited subscription supplies results through
 * showTypeAheadResults and onSearchTypeChanged. applyScreenState toggles the panels and acts only
 * when the requested mode differs from the current screenState. The search history flag is
 * captured at creation and rechecked on resume, so the single fragment can be rebuilt. The logo
 * listener is paired across onCreateContent and onDestroy, and the watchlist receiver across
 * onStart and onStop.
 */
package atws.impact.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseActivity
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.activity.selectcontract.QueryContractSubscription
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.impact.search.scanner.ImpactQuoteListContainerFragment
import atws.impact.search.scanner.QuoteListAndScannerFragmentAdapter
import atws.impact.search.scanner.ScannerType
import atws.shared.logos.CompanyLogoManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.util.BaseUIUtil
import atws.ui.AsciiEditText
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout
import contract.ContractMessage
import contract.ContractSelector
import app.contracts.SecurityType
import app.contracts.ContractDetailsMessage
import control.AllowedFeatures
import control.Control
import app.nav.Refreshable as IOptionsUserCapabilitiesHelper
import app.contract.selection.ContractSelectedParcelable
import app.quote.QuotePersistentItem
import ixrivik.BaseRemoteFileDownloader
import resources.StringResources
import app.impact.table.TypeAheadAdapter
import utils.CommonUtils2

/** Impact-styled contract search activity */
class ImpactQueryContractActivity : BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.IQueryContractActivity {

    lateinit var m_typeAheadRecyclerView: RecyclerView
    lateinit var m_typeAheadLoading: View
    lateinit var m_editor: AsciiEditText
    lateinit var m_typeAheadAdapter: TypeAheadAdapter
    lateinit var m_instrumentSuggestionsContainer: LinearLayout
    lateinit var m_typeAheadNoResults: View
    /**
     * Records whether search history existed when the suggestions were last built; it is passed to
     * the tab adapter and compared again in onResumeSetup.
     */
    private var showTabs = false
    override fun isSplitLayoutEnabled() = false

    /**
     * Tabs are used when a derivative security type is required, or when neither the swap flag nor
     * a redirect target is set. For example, the swap flag true with no required type gives false,
     * so a single quote list is shown.
     */
    fun shouldUseTabs(): Boolean = intent.hasExtra("atws.selectcontract.required_derivative_sec_type") ||
            (!intent.getBooleanExtra("atws.form.selectcontract.swap_contract_search", false) && !hasRedirectTarget())

    override fun getSearchField(): AsciiEditText = m_editor

    override fun onCreateContent(b: Bundle?) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        setContentView(R.layout.impact_search)
        m_typeAheadRecyclerView = findViewById(R.id.type_ahead_result_list)
        m_typeAheadLoading = findViewById(R.id.type_ahead_loading)
        m_instrumentSuggestionsContainer = findViewById(R.id.instrumentSuggestionsContainer)
        m_editor = findViewById(R.id.EditTextContractSelect)
        // The listener ignores the offending character and only warns with a long toast.
        getSearchField().setInvalidCharacterListener { _ ->
            Toast.makeText(this, StringResources.get(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show()
        }
        // The end icon clears the query and hides the keyboard in one step.
        findViewById<TextInputLayout>(R.id.search_symbols).setEndIconOnClickListener {
            m_editor.setText("")
            BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
        }
        m_editor.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
            }
        }
        m_typeAheadNoResults = findViewById(R.id.type_ahead_no_results)
        // All views, including m_editor behind the lateinit getSearchField, are assigned before
        // the base setup runs, so reading them there cannot throw.
        super.onCreateContent(b)
        showTabs = hasSearchHistory()

        if (shouldUseTabs()) {
            val adapter = QuoteListAndScannerFragmentAdapter(
                this, isReturnToParent || hasRedirectTarget(), getRequiredSecType(), showTabs
            )

            val tabLayout = m_instrumentSuggestionsContainer.findViewById<TabLayout>(R.id.instrumentSuggestionsTabLayout)
            val viewPager = m_instrumentSuggestionsContainer.findViewById<ViewPager2>(R.id.instrumentSuggestionsViewPager)

            viewPager.adapter = adapter
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = adapter.getTabTitle(position)
            }.attach()
            // Only on a fresh start, so a pager position restored from saved state is not
            // overridden. The extra is an ordinal into ScannerType.entries; -1 means none and
            // passes null to getPositionOf, while any other out-of-range value throws.
            if (b == null) {
                val scannerType = intent.getIntExtra("atws.selectcontract.scanner_type", -1)
                val selectedScannerType = if (scannerType != -1) ScannerType.entries[scannerType] else null
                viewPager.setCurrentItem(adapter.getPositionOf(selectedScannerType), false)
            }
        } else {
            showQuoteListFragment()
        }

        m_typeAheadAdapter = TypeAheadAdapter(this)
        m_typeAheadRecyclerView.adapter = m_typeAheadAdapter
        m_typeAheadRecyclerView.addItemDecoration(DividerItemDecoration2(this))
        // Starting in RECENT_SEARCH means the suggestions container is the visible panel until
        // typing switches modes.
        screenState = QueryContractSubscription.ScreenState.RECENT_SEARCH
        // Logo downloads only redraw type-ahead rows; the listener is removed in onDestroy.
        CompanyLogoManager.getInstance().addListener(logoUpdateListener)
        m_editor.requestFocus()
    }

    /**
     * Property initializers run at construction, so this exists before onCreateContent registers
     * it.
     */
    private val logoUpdateListener: BaseRemoteFileDownloader.DownloadListener2 =
        BaseRemoteFileDownloader.DownloadListener2 { _, _ ->
            refreshTypeAheadIfActive()
        }

    /**
     * True only when no derivative type is required, the swap flag or a redirect target is set,
     * and no fund family extra is present. For example, a redirect target with a fund family extra
     * gives false.
     */
    fun isSwapContractSearch(): Boolean = (!intent.hasExtra("atws.selectcontract.required_derivative_sec_type")) &&
            (intent.getBooleanExtra("atws.form.selectcontract.swap_contract_search", false) || hasRedirectTarget()) &&
            !intent.hasExtra("atws.form.selectcontract.fund_family_conidex")

    override fun isRedirectTargetSupported(redirectTarget: RedirectTarget?): Boolean = RedirectTarget.isOptions(redirectTarget)

    /**
     * Active only between onStart and onStop. On a watchlist change it redraws visible type-ahead
     * rows so they can reflect the change, and it shows result text as a snackbar.
     */
    private val watchlistReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            override fun onChangedMessage(message: String) {
                super.onChangedMessage(message)
                if (screenState == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH) {
                    m_typeAheadAdapter.notifyDataSetChanged()
                }
            }

            override fun handleMessage(text: String) {
                showSnackbar(text)
            }
        }

    fun showSnackbar(msg: String?) {
        // A null message throws here because of the non-null assertion.
        Snackbar.make(rootView2, msg!!, Snackbar.LENGTH_SHORT).show()
    }

    fun refreshTypeAheadIfActive() {
        if (screenState == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH) {
            m_typeAheadAdapter.notifyDataSetChanged()
        }
    }

    override fun isThemeable() = true

    override fun isMaxWidthDisabled() = true

    override fun onResumeSetup() {
        super.onResumeSetup()
        // Only the single-fragment mode is rebuilt, because the tab adapter received showTabs once
        // at creation. The fragment is replaced only when the history flag has flipped since it
        // was last built.
        if (!shouldUseTabs() && showTabs != hasSearchHistory()) {
            showTabs = hasSearchHistory()
            showQuoteListFragment()
        }
        // No table yet means results are still pending, so progress is shown.
        if (subscription.table == null) {
            subscription.showProgress()
        }
    }

    /**
     * A missing extra passes null to fromCode.
     */
    fun getRequiredSecType(): SecurityType = SecurityType.fromCode(intent.getStringExtra("atws.selectcontract.required_derivative_sec_type"))

    override fun isFeedbackAllowed(): Boolean = false

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_impact_search
    }

    fun showQuoteListFragment() {
        // Clears whatever the container held, such as the tab layout and pager, before the
        // fragment replaces it.
        m_instrumentSuggestionsContainer.removeAllViews()
        val fragment = createQuoteListFragment(intent.extras)
        supportFragmentManager.beginTransaction()
            .replace(R.id.instrumentSuggestionsContainer, fragment)
            .commit()
    }

    private fun createQuoteListFragment(params: Bundle?): BaseQuoteListContainerFragment = ImpactQuoteListContainerFragment().apply {
        // Missing intent extras become an empty bundle, so buildArguments always receives a
        // non-null bundle.
        val p = params ?: Bundle()
        arguments = ImpactQuoteListContainerFragment.buildArguments(p, isSwapContractSearch())
    }

    override fun showAddToWatchlist(contractList: List<*>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist) {
        // With the global trader setting enabled, the base flow is used. Otherwise contracts are
        // added directly through the same LocalBroadcastManager that watchlistReceiver listens on,
        // with an unchecked cast of the list.
        if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
            super.showAddToWatchlist(contractList, quickAddToWatchlist)
        } else {
            ImpactQuotesUtils.addContractsToWatchlist(contractList as List<QuotePersistentItem>, quickAddToWatchlist, LocalBroadcastManager.getInstance(this))
        }
    }

    override fun onQueryContractSelected(contractSelectedParcelable: ContractSelectedParcelable) {
        openContractWithTarget(contractSelectedParcelable, null)
    }

    /**
     * Configures the subscription with withNewTask(false) in place of the base default.
     */
    override fun createSubscription(): QueryContractSubscription = super.createSubscription().apply { withNewTask(false) }

    override fun onQueryChanged() {}

    override fun setProgressVisible(visible: Boolean) {
        // Showing progress also forces the result list visible and hides the no-results view.
        // Hiding progress leaves both views as they are.
        m_typeAheadLoading.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }

    override fun onQueryTextChanged(s: Editable?) {}

    /**
     * Runs on the UI thread so callers on any thread can switch to the no-results view and
     * announce it.
     */
    override fun onSearchTypeChanged(lastSearchType: ContractMessage.SearchType) {
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            searchField.announceForAccessibility(StringResources.get(R.string.IMPACT_NO_RESULTS_FOUND))
        }
    }

    override fun showTypeAheadResults(
        contractStrings: List<Int>?,
        queryContractMessages: List<ContractDetailsMessage>?,
        future2PlainStringsMap: Map<String, List<*>>?,
        redirectTarget: RedirectTarget?
    ) {
        // A null target falls back to RedirectTarget.DEFAULT before any items are bound.
        m_typeAheadAdapter.setRedirectTarget(redirectTarget ?: RedirectTarget.DEFAULT)
        queryContractMessages?.run {
            // Any element that is not a ContractDetailsMessage throws ClassCastException.
            val contractMessages: List<ContractDetailsMessage> = this.map { it as ContractDetailsMessage }
            val subscription = getSubscription()
            // The current query builds the highlight pattern. A null pending result counts as
            // false for the render status.
            val highLightingPattern = buildHighlightPattern(subscription.searchQuery)
            val renderStatus = CommonUtils2.valueOrDefaultBoolean(subscription.getPendingResult(), false)
            m_typeAheadAdapter.updateItems(filterContracts(contractMessages), highLightingPattern, !isReturnToParent, subscription.getConids(null), renderStatus, false)
        } ?: run {
            // Null messages mean no results: the list scrolls to the top and is emptied.
            m_typeAheadRecyclerView.layoutManager!!.scrollToPosition(0)
            m_typeAheadAdapter.setItems(ArrayList())
        }
        // Only a non-empty list is revealed and announced with its count. The empty case is left
        // to onSearchTypeChanged and applyScreenState.
        if (!m_typeAheadAdapter.isListEmpty()) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            searchField.announceForAccessibility(StringResources.format(R.string.X_RESULTS_FOUND, m_typeAheadAdapter.itemCount))
        }
    }

    override fun applyScreenState(mode: QueryContractSubscription.ScreenState) {
        when (mode) {
            QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH -> {
                if (screenState != mode) {
                    // When entering type-ahead, "no results" shows only if the list is empty and
                    // nothing is loading. Otherwise the list shows, even while it is still empty
                    // during a load.
                    if (m_typeAheadAdapter.isListEmpty() && m_typeAheadLoading.visibility == View.GONE) {
                        m_typeAheadRecyclerView.visibility = View.GONE
                        m_typeAheadNoResults.visibility = View.VISIBLE
                    } else {
                        m_typeAheadRecyclerView.visibility = View.VISIBLE
                        m_typeAheadNoResults.visibility = View.GONE
                    }
                    m_instrumentSuggestionsContainer.visibility = View.GONE
                }
            }
            QueryContractSubscription.ScreenState.RECENT_SEARCH -> {
                if (screenState != mode) {
                    // Leaving type-ahead hides the progress, the list and the no-results view, and
                    // restores the suggestions.
                    setProgressVisible(false)
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.GONE
                    m_instrumentSuggestionsContainer.visibility = View.VISIBLE
                }
            }
            else -> logger.err("Unsupported ListViewMode arrived. $mode")
        }
    }

    override fun resetSearchUi() {
        // Warns only when type-ahead mode is active with zero items. Other cases leave the UI
        // unchanged.
        if (screenState == QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH && m_typeAheadAdapter.itemCount == 0) {
            showToastOnUiThread(StringResources.get(R.string.QUOTES_MSG_1))
        }
    }

    override fun handleCustomRedirect(intent: Intent, contract: ContractSelectedParcelable?, target: RedirectTarget?) {
        // Only options targets are handled. In demo mode the subscription is refreshed instead of
        // finishing with a result, and the cast throws if the subscription is not of that type.
        if (isRedirectTargetSupported(target)) {
            if (Control.instance().authStore().isDemoMode()) {
                (subscription as IOptionsUserCapabilitiesHelper).refreshContent()
            } else {
                finishWithResult(intent, target, isReturnToParent)
            }
        }
    }

    override fun onDestroy() {
        CompanyLogoManager.getInstance().removeListener(logoUpdateListener)
        super.onDestroy()
    }

    override fun subscriptionName(): String = "ImpactQueryContractActivity"

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister in onStop.
        watchlistReceiver.register(LocalBroadcastManager.getInstance(this))
    }

    override fun onStop() {
        watchlistReceiver.unregister(LocalBroadcastManager.getInstance(this))
        super.onStop()
    }

    /**
     * The search tag reuses the required derivative security type extra, so it is null when that
     * extra is absent.
     */
    override fun getSearchTag(): String? {
        return intent.getStringExtra("atws.selectcontract.required_derivative_sec_type")
    }
}
