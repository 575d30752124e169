/*
 * Shows a trade list with filter pills, a date range, a sort choice, a trade count and a PnL
 * figure, all driven by an UnlimitedTradesSubscription. Creation makes the subscription and
 * registers for date-sheet results, createContentView wires the click handlers, and onViewReady
 * attaches adapters, fetches the activity-scoped FilterTradesViewModel and starts every observer.
 * Filter state lives in both the subscription and the view model, and observers copy each one into
 * the other. initViewModel must run before anything reads the lateinit m_filterTradesViewModel.
 * The PnL percent mode is stored in ConfigStorage and gated by a process-wide flag in the
 * companion object.
 */
package atws.activity.trades.unlimited

import account.Account
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.trades.BaseTradesFragment
import atws.activity.trades.TradeDetailsActivity
import atws.activity.trades.filtertrades.FilterTradesBottomSheetDialogFragment
import atws.activity.trades.filtertrades.FilterTradesViewModel
import atws.activity.trades.filtertrades.TradeFiltersAdapter
import atws.activity.trades.dateselect.DateSelectBottomSheetDialogFragment
import atws.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange
import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment
import atws.activity.trades.symbolsearch.SymbolSearchActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseClient
import atws.shared.crypto.ContractClarificationUILogic
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import app.contract.selection.ContractSelectedParcelable
import control.AllowedFeatures
import control.Control
import crypto.ContractClarificationOrigin
import resources.StringResources
import drarotor.DraroTor
import app.logging.StringUtils
import utils.NumberUtils
import utils.OrderUiUtils
import utils.PrivacyModeObserver
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Receives pill events through UnlimitedTradesListener (onFiltersCleared, onFilterApplied),
 * because FilterPillsAdapter is built with this fragment as its listener; both handlers update the
 * subscription and the view model together.
 */
open class UnlimitedTradesFragment : BaseTradesFragment<UnlimitedTradesSubscription>(), UnlimitedTradesListener {
    /**
     * Set in createContentView; reading these lateinit views before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var m_coordinator: CoordinatorLayout
    internal lateinit var m_tradesRecyclerView: RecyclerView
    private lateinit var m_tradeListContainer: ViewGroup
    /**
     * The nullable view helpers below are built per view and set to null in clearRootView, so they
     * never outlive the view they wrap.
     */
    private var progressBinder: LoadingIndicatorManager? = null
    private lateinit var m_filtersRecyclerView: RecyclerView
    private lateinit var m_searchIcon: ImageView
    private lateinit var m_filterPill: View
    private lateinit var clearButton: TextView
    private lateinit var m_interval: TextView
    private lateinit var m_numOfTradesTextView: TextView
    private lateinit var m_pnl: PrivacyModeTextView
    private lateinit var m_pnlTag: TextView
    private lateinit var m_pnlInfo: View
    private lateinit var m_filtersLayout: LinearLayout
    private lateinit var m_settingsLinearlayout: LinearLayout
    private var noResultUIManager: NoResultUIManager? = null

    private var tradesAdapter: UnlimitedTradeAdapter? = null
    private var filtersAdapter: FilterPillsAdapter? = null
    private lateinit var m_filterTradesViewModel: FilterTradesViewModel
    private var hasMoreUIManager: HasMoreUIManager? = null
    private lateinit var m_dateRangeTitle: TextView
    private lateinit var m_dateRangePill: View
    private var sortPickerUIManager: SortHeaderManager? = null

    /**
     * Grouping flag as seen at construction or at the last resume; onResumeGuarded compares it
     * with the stored value to detect a change made while this screen was away.
     */
    private var lastGroupingEnabled = ConfigStorage.instance.isGroupingEnabled()

    init {
        // The PnL percent mode is kept only while the PnL toggle is enabled
        if (ConfigStorage.instance.isPnlInPercent() && !isPnlToggleEnabled()) {
            // pnlToggleEnabled starts false in the companion, so a stored percent mode is reset on
            // construction unless setPnlToggleEnabled(true) ran earlier in the process.
            ConfigStorage.instance.setPnlInPercent(false)
        }
    }

    /**
     * extraData is ignored; the subscription is built from the key alone.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): UnlimitedTradesSubscription {
        return UnlimitedTradesSubscription(key)
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The subscription is created first, so a date-sheet result that arrives later always
        // finds one.
        getOrCreateSubscription()
        // Tied to this fragment's lifecycle on the child manager, which is where
        // DateSelectBottomSheetDialogFragment.show is called from.
        childFragmentManager.setFragmentResultListener("DATE_SELECT_REQUEST", this) { requestKey, bundle ->
            when (requestKey) {
                "DATE_SELECT_REQUEST" -> {
                    val preCreatedDateRanges = PreCreatedDateRange.dateRanges()
                    // A missing DATE_RANGE_TYPE reads as 0, which selects the first preset range.
                    val item = bundle.getInt("DATE_RANGE_TYPE", 0)
                    // Bounds check on the preset index: with five presets, an index of 5 or higher
                    // is dropped and the range does not change.
                    if (preCreatedDateRanges.size > item) {
                        val range1 = bundle.getParcelable<DateSelectBottomSheetDialogFragment.DateRangeParcelable>("DATE_RANGE")
                        // A result without a DATE_RANGE parcelable leaves the current range in
                        // place.
                        if (range1 != null) {
                            applyDateRange(preCreatedDateRanges[item], Pair(range1.start, range1.end))
                        }
                    }
                }
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutResId(), container, false)

        progressBinder = LoadingIndicatorManager(view, R.id.progress_bar)

        // Only SYMBOL_SEARCH_RESULT is handled; every other result code, including a cancel, is
        // ignored. Missing extras pass null to applySearchResult.
        symbolSearchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == ActivityRequestCodes.SYMBOL_SEARCH_RESULT) {
                val searchQueryResult = result.data?.extras?.getString("UNLIMITED_TRADES_FILTERS")
                getSubscription()?.applySearchResult(searchQueryResult)
            }
        }

        m_searchIcon = view.findViewById(R.id.search_icon)
        // The search icon and filter pill stay disabled until the totalTradesCount observer sees
        // more than zero trades.
        m_searchIcon.isEnabled = false
        // Passes the current search symbols, the filter, the shown interval text and the
        // incomplete-data flag (false when unknown) to the search screen.
        m_searchIcon.setOnClickListener {
            activity?.let {
                SymbolSearchActivity.launchSymbolSearch(
                    it,
                    symbolSearchLauncher,
                    getSubscription()?.symbolSearchSymbols(),
                    getSubscription()?.symbolSearchFilter(),
                    m_interval.text.toString(),
                    getSubscription()?.incompleteData()?.value ?: false
                )
            }
        }

        m_filterPill = view.findViewById<LinearLayout>(R.id.filter_pill)
        m_filterPill.isEnabled = false
        // Opens the filter sheet in the child manager; nothing happens while the pill is disabled.
        m_filterPill.setOnClickListener {
            val childFragmentManager = childFragmentManager
            FilterTradesBottomSheetDialogFragment.show(childFragmentManager)
        }

        clearButton = view.findViewById(R.id.clear_button_textview)
        // Does nothing while filtersAdapter is null, that is before onViewReady or after
        // clearRootView.
        clearButton.setOnClickListener {
            filtersAdapter?.clearAll()
        }

        m_coordinator = view.findViewById(R.id.coordinator) as CoordinatorLayout
        m_tradeListContainer = view.findViewById<ViewGroup>(R.id.listContainer)

        m_tradesRecyclerView = view.requireViewById(R.id.trades_list)
        // Removing the item animator stops change animations on rebinds. setHasFixedSize tells
        // RecyclerView that adapter changes do not alter its own size.
        m_tradesRecyclerView.itemAnimator = null
        m_tradesRecyclerView.setHasFixedSize(true)

        m_filtersRecyclerView = view.requireViewById(R.id.filters_recyclerview)
        m_filtersRecyclerView.layoutManager = LinearLayoutManager(m_filtersRecyclerView.context, LinearLayoutManager.HORIZONTAL, false)

        m_interval = view.requireViewById(R.id.interval)

        m_dateRangeTitle = view.requireViewById(R.id.date_range_picker_textview)
        m_dateRangePill = view.requireViewById<View>(R.id.date_range_picker_pill)
        m_dateRangePill.setOnClickListener {
            val dateRange = getSubscription()?.selectedDateRange()?.value
            val interval = getSubscription()?.dateInterval()?.value
            // YTD and MTD presets are offered only for advisor, master or managed accounts. With
            // no selected account, the master and managed checks read as false.
            val showYtdAndMtd = Account.isAdvisorAccount(Control.getInstance().getSelectedAccount()) ||
                    Control.getInstance().getSelectedAccount()?.isMaster() == true ||
                    Control.getInstance().getSelectedAccount()?.isManaged() == true

            DateSelectBottomSheetDialogFragment.show(
                childFragmentManager,
                dateRange,
                interval,
                showYtdAndMtd
            )
        }

        m_numOfTradesTextView = view.requireViewById(R.id.num_of_trades)
        // The sort sheet opens with the current sort type preselected and reports the chosen type
        // to onSortTypeSelected.
        sortPickerUIManager = SortHeaderManager(view, R.id.sort_picker_pill, R.id.sort_picker_textview).apply {
            setSortClickListener {
                val value = getSubscription()?.sortType()?.value
                SortSelectBottomSheetDialogFragment.show(childFragmentManager, value, this@UnlimitedTradesFragment::onSortTypeSelected)
            }
        }

        m_pnl = view.requireViewById(R.id.pnl)
        m_pnl.isEnabled = isPnlToggleEnabled()
        // Flips the stored percent flag and repaints straight away from pnl or pnlPercent, so the
        // user does not wait for the next emission. Clicks are ignored while the toggle flag is
        // off.
        m_pnl.setOnClickListener {
            if (isPnlToggleEnabled()) {
                val enabled = !ConfigStorage.instance.isPnlInPercent()
                ConfigStorage.instance.setPnlInPercent(enabled)
                setPnlText(getPnlValue(enabled))
            }
        }

        m_pnlTag = view.requireViewById(R.id.pnl_tag)

        m_pnlInfo = view.requireViewById(R.id.pnl_info)
        m_pnlInfo.setOnClickListener {
            // Incomplete data takes priority over hasMore when choosing the tooltip; the generic
            // PnL info is shown only when neither applies.
            val info = if (getSubscription()?.incompleteData()?.value == true) {
                StringResources.getString(
                    R.string.PNL_UNAVAILABLE_INCOMPLETE_INFO
                )
            } else if (getSubscription()?.hasMore()?.value == true) {
                StringResources.getString(R.string.PNL_UNAVAILABLE_INFO)
            } else {
                StringResources.getString(R.string.PNL_INFO)
            }
            BaseUIUtil.showTooltip(m_pnlInfo, info)
        }

        m_filtersLayout = view.requireViewById(R.id.filters_linearlayout)
        m_settingsLinearlayout = view.requireViewById(R.id.settings_linearlayout)

        // Empty-state panel. Its legacy button sets FORCE_LEGACY_TRADES and asks the parent to
        // refresh; the feedback-sheet listener in onViewReady checks the same flag.
        noResultUIManager = NoResultUIManager(
            view,
            R.id.empty_state,
            R.id.empty_image,
            R.id.empty_text,
            R.id.retry_button,
            R.id.activity_statements_button,
            R.id.revert_to_legacy_button,
            R.id.clear_filters_btn
        ).apply {
            setRetryClickListener { getSubscription()?.retry() }
            setAccountManagementClickListener { openOrderDetails() }
            setSsoClickListener {
                DraroTor.putBoolean("FORCE_LEGACY_TRADES", true)
                notifyParentRefresh()
            }
            setResetFiltersClickListener {
                filtersAdapter?.clearAll()
            }
        }

        // Panel for result sets with more trades; its action opens the statements link through
        // openOrderDetails.
        hasMoreUIManager = HasMoreUIManager(
            view,
            R.id.has_more_panel,
            R.id.has_more,
            R.id.has_more_info,
            Runnable { openOrderDetails() },
            true
        ).apply {
            setInfoClickListener { v ->
                val info = StringResources.getString(R.string.INCOMPLETE_TRADES_INFO)
                BaseUIUtil.showTooltip(v, info)
            }
        }

        contractClarificationLogic = ContractClarificationUILogic(
            view,
            R.id.cd_contract_clarification_container
        )
        setupBanner(view)

        // Bound to the view lifecycle, so it stops with the view. Privacy mode always disables and
        // greys the PnL. Otherwise the PnL is clickable only when the toggle is on and PnL is
        // available, and it is grey when PnL is unavailable or its two-decimal text counts as
        // zero.
        ConfigStorage.instance?.let { config ->
            val observer = PrivacyModeObserver { privacyModeOn ->
                val tint = if (privacyModeOn) {
                    m_pnl.setEnabled(false)
                    ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, R.attr.fg_tertiary))
                } else {
                    val pnlUnavailable = getSubscription()?.pnlUnavailable()?.value == true
                    m_pnl.setEnabled(isPnlToggleEnabled() && !pnlUnavailable)
                    m_pnl.isPrivate()
                    // The tint is judged on the same two-decimal text that setPnlText shows, so
                    // color and text match.
                    val pnlText = NumberUtils.formatFixed(getPnlValue(config.isPnlInPercent()), 2)
                    if (pnlUnavailable || BaseUIUtil.isZeroValue(pnlText)) {
                        ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, R.attr.fg_tertiary))
                    } else {
                        ColorStateList.valueOf(BaseUIUtil.getValueColor(pnlText, context))
                    }
                }
                m_pnl.setBackgroundTintList(tint)
            }
            viewLifecycleOwner.lifecycle.addObserver(observer)
        }

        return view
    }

    /**
     * Drops adapters and view helpers so the destroyed view is not kept alive. Pending
     * clarification work is flushed before its logic is released, and super runs last.
     */
    override fun clearRootView() {
        progressBinder = null
        noResultUIManager = null
        sortPickerUIManager = null
        hasMoreUIManager = null
        m_tradesRecyclerView.adapter = null
        m_filtersRecyclerView.adapter = null
        tradesAdapter = null
        filtersAdapter = null
        contractClarificationLogic?.flushPending()
        contractClarificationLogic = null
        symbolSearchLauncher = null

        super.clearRootView()
    }

    private fun applyDateRange(preCreatedDateRange: PreCreatedDateRange, dateInterval: Pair<Date, Date>) {
        getSubscription()?.selectDateRange(preCreatedDateRange, dateInterval)
    }

    /**
     * Both are created in createContentView and set to null in clearRootView.
     */
    private var contractClarificationLogic: ContractClarificationUILogic? = null
    private var symbolSearchLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Opens the statements link in a browser with its name; a null link does nothing. Used by the
     * empty state, the hasMore panel and the filter-screen button.
     */
    private fun openOrderDetails() {
        val link = getSubscription()?.statementsLink()?.value
        link?.let {
            (BaseClient.getInstance().launchBrowserWithName(it.url(), true, it.getName()))
        }
    }

    /**
     * Open so subclasses can route trade taps elsewhere. The trade JSON and its attributes travel
     * as intent extras.
     */
    open fun openTradeDetails(openTradeDetailsEvent: TradeRecord) {
        val intent = Intent(getActivity(), TradeDetailsActivity::class.java)
        intent.putExtra("atws.trade.unlimited.json", openTradeDetailsEvent.tradeJson)
        intent.putExtra("atws.trade.unlimited.code_desc", openTradeDetailsEvent.attributes)
        startActivity(intent)
    }

    override fun onPauseTrades() {
    }

    /**
     * True for the first switches emission after creation or after setGroupingFilters;
     * applySwitches receives it and then it is cleared.
     */
    private var firstLoad = true

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Both keys must be present: the screen is then narrowed to one order's trades. This runs
        // on every resume, so the narrowing is reapplied each time.
        if (arguments?.containsKey("atws.activity.conidExchange") == true &&
            arguments?.containsKey("atws.act.order.orderId") == true
        ) {
            arguments?.let { args ->
                // Opened for a single order: only its trades are shown
                val orderId = args.getLong("atws.act.order.orderId").toString()
                // Hides the filter row and settings so the order filter cannot be changed.
                m_filtersLayout.visibility = View.GONE
                m_settingsLinearlayout.visibility = View.GONE
                // The default range is applied only when it resolves to concrete dates.
                UnlimitedTradesSubscription.defaultDateRange().dates?.let { dates ->
                    getSubscription()?.setInitialDateRange(UnlimitedTradesSubscription.defaultDateRange(), dates)
                }
                val accountType = UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT
                val idType = UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ID
                // Both grouping switches are forced off. This emits through getSwitches, so the
                // observer calls applySwitches again.
                m_filterTradesViewModel.setSwitches(
                    arrayListOf(
                        TradeFiltersAdapter.SwitchItem(accountType.id, accountType.title, false),
                        TradeFiltersAdapter.SwitchItem(idType.id, idType.title, false)
                    )
                )
                // Replaces the filters with a set that holds only the order-id filter.
                getSubscription()?.updateFilters(
                    setOf(FilterTradesViewModel.TradeFilter(orderId, FilterTradesViewModel.TradeFilterType.ORDER_ID))
                )
            }
        }
        // Grouping changed elsewhere while paused. Rows need a full rebind; for example, false at
        // construction and true now triggers notifyDataSetChanged and stores true.
        val groupingEnabled = ConfigStorage.instance.isGroupingEnabled()
        if (groupingEnabled != lastGroupingEnabled) {
            tradesAdapter?.notifyDataSetChanged()
            lastGroupingEnabled = groupingEnabled
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Uses the activity's fragment manager because the feedback sheet reports there. It
        // refreshes the parent only if FORCE_LEGACY_TRADES was set, for example by the empty-state
        // legacy button.
        activity?.supportFragmentManager?.setFragmentResultListener("atws.activity.feedback.feedback_bottom_sheet", this) { _, _ ->
            if (DraroTor.getBoolean("FORCE_LEGACY_TRADES")) {
                notifyParentRefresh()
            }
        }
        // The adapter is handed the view lifecycle so its work ends with the view.
        tradesAdapter = UnlimitedTradeAdapter(getOrCreateSubscription(), m_tradesRecyclerView, viewLifecycleOwner.lifecycle)
        m_tradesRecyclerView.adapter = tradesAdapter
        filtersAdapter = FilterPillsAdapter(this)
        m_filtersRecyclerView.adapter = filtersAdapter

        // Must come before observeViewModels, which reads the lateinit m_filterTradesViewModel.
        initViewModel()
        observeViewModels()

        // Runs only on a fresh start; after a restore the quote filter is not applied again over
        // restored state.
        if (savedInstanceState == null) {
            arguments?.let { args ->
                // Opened from a quote page: filter the trades by its symbol
                var symbolFromQuote = args.getString("atws.activity.symbol")
                // Falls back to the symbol inside the contract-details parcelable when no plain
                // symbol argument was given.
                if (StringUtils.isEmpty(symbolFromQuote)) {
                    symbolFromQuote = arguments?.getParcelable<ContractSelectedParcelable>("atws.contractdetails.data")
                        ?.getDetails()?.getSymbol()
                }

                // With no symbol from either source, no filter is set and no request is made here.
                if (symbolFromQuote != null) {
                    getSubscription()?.let { uTradesSubscriber ->
                        uTradesSubscriber.initFilters(
                            setOf(FilterTradesViewModel.TradeFilter(symbolFromQuote, FilterTradesViewModel.TradeFilterType.SYMBOL)),
                            false
                        )
                        // initFilters is called with false, and the data request is then made
                        // explicitly.
                        uTradesSubscriber.requestData()
                    }
                }
            }
        }
    }

    /**
     * All observers are bound to viewLifecycleOwner and are removed when the view is destroyed.
     */
    private fun observeViewModels() {
        val subscription = getOrCreateSubscription()

        progressBinder?.observeLoading(viewLifecycleOwner, subscription.requestState())
        noResultUIManager?.observe(
            viewLifecycleOwner,
            subscription.requestState(),
            subscription.totalTradesCount(),
            subscription.trades(),
            subscription.statementsLink(),
            subscription.hasActiveFilters()
        )
        // The list is shown only when the request has SUCCEEDED and there is at least one trade.
        // The trades observer checks the same rule because either value can change first.
        subscription.requestState().observe(viewLifecycleOwner) { state ->
            val show = state == UnlimitedTradesSubscription.RequestState.SUCCEEDED &&
                    subscription.trades().value?.isNotEmpty() == true

            m_tradeListContainer.visibility = if (show) View.VISIBLE else View.GONE

            if (state == UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG) {
                val message = StringResources.getString(R.string.TRADES_LONG_LASTING_LOADING)
                // Snackbar takes a custom duration in milliseconds here: 5000 ms. Its Cancel
                // action aborts the running request.
                showSnackbar(Snackbar.make(m_coordinator, message, 5000).apply {
                    setAction(StringResources.getString(R.string.CANCEL)) {
                        getSubscription()?.cancelRequest()
                    }
                    addCallback(SnackbarDismissCallback(this@UnlimitedTradesFragment))
                })
            }
        }

        val lifecycleScope = viewLifecycleOwner.lifecycleScope

        // Each collector runs only while the view is STARTED; repeatOnLifecycle cancels it on stop
        // and restarts it on start. Each collector is called with the repeating coroutine scope.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { TradesListCollector(this@UnlimitedTradesFragment)(this) }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { TradeResultCollector(this@UnlimitedTradesFragment)(this) }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { ScrollEventCollector(this@UnlimitedTradesFragment)(this) }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { LimitMessageCollector(this@UnlimitedTradesFragment)(this) }
        }

        hasMoreUIManager?.observe(
            viewLifecycleOwner,
            subscription.hasMore(),
            subscription.incompleteData(),
            subscription.filters(),
            subscription.statementsLink()
        )

        subscription.trades().observe(viewLifecycleOwner) { trades ->
            if (subscription.requestState().value == UnlimitedTradesSubscription.RequestState.SUCCEEDED) {
                val show = trades.isNotEmpty()
                m_tradeListContainer.visibility = if (show) View.VISIBLE else View.GONE
            }
            // The filter screen's trade list and switches are rebuilt on every trades emission.
            applyFilterLists()
        }

        subscription.pnlUnavailable().observe(viewLifecycleOwner) { pnlUnavailable ->
            val pnlAvailable = pnlUnavailable || (subscription.numOfTrades().value ?: 0) > 0
            m_pnl.visibility = if (pnlAvailable) View.VISIBLE else View.GONE
            m_pnlTag.visibility = if (pnlAvailable) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (pnlAvailable) View.VISIBLE else View.GONE
            m_numOfTradesTextView.visibility = if (shouldShowTradeCount()) View.VISIBLE else View.GONE
            // The unavailable state overrides privacy and tint: normal mode, grey, fixed text, not
            // clickable.
            if (pnlUnavailable) {
                m_pnl.setMode(PrivacyDisplayMode.NORMAL)
                m_pnl.setBackgroundTintList(ColorStateList.valueOf(BaseUIUtil.getViewThemeColor(m_pnl, R.attr.fg_tertiary)))
                m_pnl.text = StringResources.getString(R.string.PNL_UNAVAILABLE)
                m_pnl.isEnabled = false
            }
        }

        subscription.numOfTrades().observe(viewLifecycleOwner) { numOfTradesFormatted ->
            m_numOfTradesTextView.text = StringResources.getFormattedString(
                R.string.NUM_OF_TRADES,
                NumberFormat.getNumberInstance(NumberUtils.LOCALE).format(numOfTradesFormatted)
            )
            // The trade count and PnL are shown by separate rules: the count follows
            // shouldShowTradeCount, while the PnL follows the same rule as the pnlUnavailable
            // observer.
            val showTrades = shouldShowTradeCount()
            m_numOfTradesTextView.visibility = if (showTrades) View.VISIBLE else View.GONE
            // Reduces to: PnL unavailable, or more than zero trades. A null count reads as 0.
            val showPnL = subscription.pnlUnavailable().value == true || (subscription.pnlUnavailable().value != true && (numOfTradesFormatted ?: 0) > 0)
            m_pnl.visibility = if (showPnL) View.VISIBLE else View.GONE
            m_pnlTag.visibility = if (showPnL) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (showPnL) View.VISIBLE else View.GONE
        }

        // A custom range title, when present, wins over the preset's title.
        subscription.selectedDateRange().observe(viewLifecycleOwner) { preCreatedDateRange ->
            m_dateRangeTitle.text = getSubscription()?.customDateRangeTitle() ?: preCreatedDateRange.title
        }

        sortPickerUIManager?.observe(
            viewLifecycleOwner,
            subscription.sortType(),
            subscription.trades()
        )

        subscription.dateInterval().observe(viewLifecycleOwner) { dateInterval ->
            m_interval.text = if (dateInterval.first == dateInterval.second) {
                DateFormat.getDateInstance().format(dateInterval.first)
            } else {
                DateFormat.getDateInstance().format(dateInterval.first) + " - " + DateFormat.getDateInstance().format(dateInterval.second)
            }
        }

        subscription.pnl().observe(viewLifecycleOwner) { pnlResponse ->
            if (subscription.pnlUnavailable().value != true && !ConfigStorage.instance.isPnlInPercent()) {
                setPnlText(pnlResponse)
            }
        }

        subscription.pnlPercent().observe(viewLifecycleOwner) { pnlResponse ->
            if (subscription.pnlUnavailable().value != true && ConfigStorage.instance.isPnlInPercent() && isPnlToggleEnabled()) {
                setPnlText(pnlResponse)
            }
        }

        subscription.filters().observe(viewLifecycleOwner) { tradeFilters ->
            val showTradesFilter = getSubscription()?.isFilteringDisabled() == false &&
                    !tradeFilters.any { !it.type.displayPill }

            if (showTradesFilter) {
                m_filtersLayout.visibility = View.VISIBLE
                filtersAdapter?.submitFilters(tradeFilters.filter { it.type.displayPill })
            } else {
                m_filtersLayout.visibility = View.GONE
            }
        }

        // Selections made through the shared view model are pushed into the subscription; a null
        // value is skipped.
        m_filterTradesViewModel.getSelectedFilters().observe(viewLifecycleOwner) { value ->
            value?.let { filters ->
                getSubscription()?.updateFilters(filters)
            }
        }

        // Only the first emission after a reset is passed with firstLoad true.
        m_filterTradesViewModel.getSwitches().observe(viewLifecycleOwner) { switches ->
            subscription.applySwitches(switches, firstLoad)
            firstLoad = false
        }

        subscription.totalTradesCount().observe(viewLifecycleOwner) {
            // Search and filtering are disabled when there are no trades at all.
            m_searchIcon.isEnabled = it > 0
            m_filterPill.isEnabled = it > 0
        }

        subscription.contractsToClarify()
            .observe(viewLifecycleOwner) { symbols ->
                contractClarificationLogic?.also {
                    // Clarification state is reset before each new symbol set, so earlier requests
                    // do not carry over.
                    it.reset()
                    it.requestForAll(symbols, ContractClarificationOrigin.POSITION_LIST)
                }
            }
        subscription.statementsLink().observe(viewLifecycleOwner) { link ->
            link?.let {
                // The statements button is added only when a link exists and the trade-experience
                // feature is allowed. A null link leaves the buttons unchanged.
                if (AllowedFeatures.isTradeExperienceAllowed()) {
                    m_filterTradesViewModel.setButtons(
                        listOf(
                            TradeFiltersAdapter.ButtonItem(
                                R.drawable.ic_statements,
                                StringResources.getString(R.string.GO_TO_ACTIVITY_STATEMENTS),
                                Runnable { openOrderDetails() }
                            )
                        )
                    )
                }
            }
        }

        subscription.singleAccount().observe(viewLifecycleOwner) { const ->
            const?.let {
                // The account grouping switch is offered only for multi-account users; a null
                // value is ignored.
                setGroupingFilters(!it)
            }
        }
    }

    /**
     * Clears both filter stores so the subscription and the filter screen stay in sync.
     */
    override fun onFiltersCleared() {
        getSubscription()?.clearFilters()
        m_filterTradesViewModel.clearFilters()
    }

    /**
     * Removes the given filter from both the subscription and the view model.
     */
    override fun onFilterApplied(filter: FilterTradesViewModel.TradeFilter) {
        getSubscription()?.removeFilter(filter)
        m_filterTradesViewModel.removeFilter(filter)
    }

    fun initViewModel() {
        activity?.let {
            // Activity-scoped, so the same instance is returned to every fragment of this activity
            // that requests FilterTradesViewModel. With no activity, the field stays
            // uninitialized.
            m_filterTradesViewModel = ViewModelProvider(it)[FilterTradesViewModel::class.java]
        }
    }

    override fun reloadData() {
        // Reload hands control to the parent only when legacy trades are in use and this screen
        // was not opened with trade-history arguments.
        if (BaseTradesFragment.useLegacyTrades() && !hasTradeHistoryArgs()) {
            notifyParentRefresh()
        }
    }

    /**
     * Subclasses may supply another layout, but it must contain every view id looked up in
     * createContentView.
     */
    open fun getLayoutResId(): Int {
        return R.layout.unlimited_trades_fragment
    }

    private fun setPnlText(pnlResponse: Double) {
        // Tint and text both come from this two-decimal string; a private PnL is always tinted
        // grey.
        val pnlText = NumberUtils.formatFixed(pnlResponse, 2)

        m_pnl.backgroundTintList = if (m_pnl.isPrivate()) {
            ColorStateList.valueOf(BaseUIUtil.getThemeColor(m_pnl.context, R.attr.fg_tertiary))
        } else {
            ColorStateList.valueOf(BaseUIUtil.getValueColor(pnlText, m_pnl.context))
        }

        // NaN (no value yet) shows empty text and leaves the privacy mode unchanged. Otherwise
        // HIDE mode is set and the text is formatted as a percent (no currency, plus "%") or in
        // the subscription currency.
        m_pnl.text = if (pnlResponse.isNaN()) {
            ""
        } else {
            m_pnl.setMode(PrivacyDisplayMode.HIDE)

            if (ConfigStorage.instance.isPnlInPercent()) {
                OrderUiUtils.formatCurrencyText(null, pnlText, true) + "%"
            } else {
                OrderUiUtils.formatCurrencyText(getSubscription()?.currency(), pnlText, true)
            }
        }
    }

    private fun applyFilterLists() {
        // Filters shown on the filter screen become switches; all others form the set used to
        // match raw trades. The filter screen therefore sees trades narrowed only by the
        // non-switch filters.
        val switches = mutableListOf<FilterTradesViewModel.TradeFilter>()
        val trades = HashSet<FilterTradesViewModel.TradeFilter>()
        getSubscription()?.filters()?.value?.forEach { filter ->
            if (filter.type.showOnFiltersScreen) {
                switches.add(filter)
            } else {
                trades.add(filter)
            }
        }

        // Null when there is no subscription; updateTrades receives that null.
        val filteredTrades = getSubscription()?.rawTrades()?.filter {
            FilterTradesViewModel.TradeFilterType.matches(it, trades)
        }

        m_filterTradesViewModel.updateTrades(filteredTrades, switches)
    }

    /**
     * The id switch is always added and defaults to on when nothing is stored. The account switch
     * is added only when enable is true and defaults to off.
     */
    private fun setGroupingFilters(enable: Boolean) {
        val type = UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ID
        val listSwitches = mutableListOf<TradeFiltersAdapter.SwitchItem>()
        if (enable) {
            listSwitches.add(
                TradeFiltersAdapter.SwitchItem(
                    UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.id,
                    UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.title,
                    UnlimitedTradesSubscription.UnlimitedTradesGroupingType.GROUP_BY_ACCOUNT.persistedData ?: false
                )
            )
        }

        listSwitches.add(
            TradeFiltersAdapter.SwitchItem(
                type.id,
                type.title,
                type.persistedData ?: true
            )
        )
        // Resets firstLoad so the switches emission that follows is treated as a first load.
        firstLoad = true
        m_filterTradesViewModel.setSwitches(listSwitches)
    }

    internal fun getTradesAdapter(): UnlimitedTradeAdapter? {
        return tradesAdapter
    }

    override fun updateCounters() {
    }

    override fun setupContent() {
    }

    open fun setupBanner(view: View) {
        val bannerView = view.findViewById<View>(R.id.banner)
        // The banner appears until dismissed. Closing it stores the dismissal, then fades it out
        // over 500 ms before AnimatorHideListener hides it.
        ConfigStorage.instance?.let {
            if (!it.isTradesBannerDismissed()) {
                bannerView.visibility = View.VISIBLE
                val closeButton: View = bannerView.findViewById(R.id.ivClose)
                closeButton.setOnClickListener {
                    ConfigStorage.instance?.setTradesBannerDismissed(true)
                    bannerView.animate().alpha(0f).setDuration(500).setListener(AnimatorHideListener(bannerView))
                }
            }
        }
    }

    /**
     * The number of trades is hidden when the request failed, more trades are pending,
     * the count is unknown or the PnL is unavailable.
     */
    private fun shouldShowTradeCount(): Boolean {
        val subscription = getOrCreateSubscription()
        val requestState = subscription.requestState().value
        val hasMore = subscription.hasMore().value ?: false
        // -1 marks an unknown count, so a null count hides the figure while a count of 0 still
        // shows it.
        val numOfTrades = subscription.numOfTrades().value ?: -1
        val unavailable = subscription.pnlUnavailable().value ?: false
        // The MIDNIGHT state hides the count just as the two failure states do.
        return requestState != UnlimitedTradesSubscription.RequestState.FAILED_BACKEND &&
                requestState != UnlimitedTradesSubscription.RequestState.FAILED_SSO &&
                requestState != UnlimitedTradesSubscription.RequestState.MIDNIGHT &&
                !hasMore && numOfTrades > -1 && !unavailable
    }

    override fun onResumeTrades() {
    }

    /**
     * Open so subclasses can change how the long-loading snackbar is shown.
     */
    open fun showSnackbar(snack: Snackbar) {
        snack.show()
    }

    internal fun onSortTypeSelected(type: SortSelectBottomSheetDialogFragment.SortType) {
        // Passes false as the second argument with the chosen sort type.
        getSubscription()?.setSortType(type, false)
    }

    override fun loggerName(): String {
        return "UnlimitedTradesFragment"
    }

    /**
     * true selects the percent value, false the absolute one. A missing subscription or value
     * gives NaN, which setPnlText renders as empty text.
     */
    private fun getPnlValue(isPortfolio: Boolean): Double {
        return if (isPortfolio) {
            getSubscription()?.pnlPercent()?.value ?: Double.NaN
        } else {
            getSubscription()?.pnl()?.value ?: Double.NaN
        }
    }

    companion object {
        /**
         * A static flag shared by every instance in the process; it starts false and toggle flips
         * it.
         */
        private var pnlToggleEnabled = false
        fun isPnlToggleEnabled() = pnlToggleEnabled

        fun setPnlToggleEnabled(enable: Boolean) {
            pnlToggleEnabled = enable
        }

        fun toggle() {
            setPnlToggleEnabled(!isPnlToggleEnabled())
        }
    }
}
