/*
 * Shows an option chain as a quotes table whose subscription is an ImpactOptionChainSubscription
 * built from the chain params in the arguments, so the fragment needs a bundle filled through
 * addStartupParam. The subscription pushes data back through postExpiries, postTabUpdate,
 * onRecordUpdate, startMarketTimer and handleComboDisplayMode. The expiration, side and mode tabs
 * and the row taps push the user's choices into it. The chosen legs live in the subscription's
 * selectedConids; the fragment mirrors them in the rows, the legs button and one details sheet
 * kept as a child fragment under DETAILS_TAG. The underlying price places a highlight decoration
 * over the strike rows, and a countdown runs while the market is closed.
 */
package atws.impact.options

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.contracts.ComboContract
import app.contracts.OptionType
import app.optionchain.ChainInfo
import app.optionchain.ExpirationData
import app.optionchain.OptionChain
import app.quotes.QuotesSubscription
import app.quotes2.QuotePage
import app.quotes2.QuotesTableRow
import atws.app.R
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity
import atws.impact.quotes.ImpactQuotesFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.options.OptionsUtils
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsToolbar
import atws.shared.ui.table.BaseColumn2
import atws.shared.util.BaseUIUtil
import com.google.android.material.tabs.TabLayout
import control.Record
import quotes.QuotesAdapter
import utils.CommonUtils2

/**
 * The option chain of one underlying: a tab per expiration, a calls/puts switch, a buy/sell switch
 * that turns the price columns to the ask or the bid side, and a table of strikes. Tapping a strike
 * toggles it as a leg (up to six); the legs button opens the details sheet of the single leg or of
 * the combination of the legs. Starting with a position (rollover) the tapped strike is rolled to.
 */
class ImpactOptionChainFragment : ImpactQuotesFragment<QuotesSubscription>(), ImpactOptionDetailBottomSheetFragment.Listener {

    private var toolbar: TwsToolbar? = null
    private var expirationTabs: TabLayout? = null
    private var sideTabs: TabLayout? = null
    private var modeTabs: TabLayout? = null
    private var underlyingPriceView: TextView? = null
    private var marketTimerView: TextView? = null
    private var legsButton: TextView? = null
    private var exchangeSelector: ExchangeSelectorLogic? = null
    private var highlightDecoration: ColumnHighlightDecoration? = null
    private var expirations: List<ExpirationData> = emptyList()
    private var underlyingPrice: Double? = null
    private var marketOpenTime: Long? = null
    /**
     * Set while postExpiries fills and reselects the tabs in code, so the tab listeners skip
     * sending those selections back to the subscription that caused them.
     */
    private var fillingTabs = false

    /**
     * Null before a subscription exists; createSubscription always makes this type, so the cast
     * holds.
     */
    private val chainSubscription: ImpactOptionChainSubscription?
        get() = subscription as ImpactOptionChainSubscription?

    private val startParams: OptionsUtils.ChainParams?
        get() = arguments?.getParcelable(STARTUP_PARAM_KEY)

    /**
     * Registered through exchangeSelector in onViewReady and unregistered in onDestroyView; a
     * broadcast without the exchange extra is ignored.
     */
    private val exchangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The sheet puts the label text, a CharSequence, under the key.
            intent?.getCharSequenceExtra(ExchangeSelectorLogic.selectedExchangeKey)?.toString()?.let { exchange ->
                chainSubscription?.onExchangeChanged(exchange)
            }
        }
    }

    /**
     * Each run shows the time left until marketOpenTime as hours, minutes and seconds and posts
     * itself again a second later. Example: 3,725,000 ms left gives 3725 s, shown as "01:02:05".
     * Once the time has passed, the view is hidden and the loop ends.
     */
    private val marketTimer = object : Runnable {
        override fun run() {
            // Without the view (after onDestroyView cleared callbacks or before inflation) the
            // loop stops.
            val view = marketTimerView ?: return
            val openTime = marketOpenTime
            // An unknown opening time counts as nothing left, which hides the view.
            val left = if (openTime != null) openTime - System.currentTimeMillis() else 0L
            if (left > 0) {
                val seconds = left / 1000
                view.text = getString(R.string.IMPACT_OPTION_CHAIN_MARKET_OPENS_IN,
                    String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                BaseUIUtil.setVisibleOrGone(view, true)
                view.postDelayed(this, 1000)
            } else {
                BaseUIUtil.setVisibleOrGone(view, false)
            }
        }
    }

    override fun getSubscriptionName(): String = "ImpactOptionChainFragment"

    override fun getLayoutId12(): Int = R.layout.impact_option_chain_fragment

    /**
     * The page name follows the column mode setting, so the detailed and the simple layouts are
     * separate pages.
     */
    override fun getQuotesPageName(): String = layoutName()

    override fun getTitle(): String = getString(R.string.OPTION_CHAIN)

    override fun isDrawerAllowed(): Boolean = false

    /**
     * Throws when the arguments lack chain params; the vararg params are not used.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any?): QuotesSubscription {
        val chainParams = startParams ?: throw IllegalStateException("ImpactOptionChainFragment started without chain params")
        return ImpactOptionChainSubscription(key, layoutName(), chainParams)
    }

    /**
     * The adapter gets the same layout name as the page, which applyModeToColumns also looks up.
     */
    override fun buildRequest(quotePage: QuotePage, isEditMode: Boolean): QuotesAdapter =
        QuotesAdapter(this, quotePage, false, dataSource, subscription, R.layout.impact_quote_row,
            R.layout.impact_quote_row_fake, R.layout.impact_table_header_row, layoutName())

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.createContentView(inflater, container, savedInstanceState)
        toolbar = root.findViewById(R.id.toolbar)
        underlyingPriceView = root.findViewById(R.id.underlying_price)
        marketTimerView = root.findViewById(R.id.market_timer)
        legsButton = root.findViewById<TextView>(R.id.legs_button)?.apply { setOnClickListener { openLegs() } }
        root.findViewById<View>(R.id.settings_button)?.setOnClickListener { openSettings() }
        root.findViewById<View>(R.id.exchange_selector)?.let { exchangeSelector = ExchangeSelectorLogic(it, childFragmentManager) }

        // The tab position indexes expirations, which postExpiries fills in the same order as the
        // tabs. A user selection asks the subscription for that expiration's contracts.
        expirationTabs = root.findViewById<TabLayout>(R.id.expirations)?.apply {
            addOnTabSelectedListener(tabListener { tab ->
                if (!fillingTabs) expirations.getOrNull(tab.position)?.let { chainSubscription?.requestContracts(it) }
            })
        }
        // Position 0 means calls and 1 puts; postExpiries uses the same mapping when it restores
        // the selection.
        sideTabs = root.findViewById<TabLayout>(R.id.side_tabs)?.apply {
            addTab(newTab().setText(R.string.CALLS))
            addTab(newTab().setText(R.string.PUTS))
            addOnTabSelectedListener(tabListener { tab ->
                if (!fillingTabs) chainSubscription?.setSelectedSide(if (tab.position == 0) OptionType.CALL else OptionType.PUT)
            })
        }
        modeTabs = root.findViewById<TabLayout>(R.id.mode_tabs)?.apply {
            addTab(newTab().setText(R.string.BUY))
            addTab(newTab().setText(R.string.SELL))
            addOnTabSelectedListener(tabListener { tab ->
                if (!fillingTabs) {
                    // The mode is stored first so applyModeToColumns reads the new value; the
                    // refresh then redraws the rows with the other price side.
                    chainSubscription?.mode = if (tab.position == 0) ImpactOptionChainSubscription.Mode.BUY else ImpactOptionChainSubscription.Mode.SELL
                    applyModeToColumns()
                    adapter?.refresh()
                }
            })
        }
        return root
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        exchangeSelector?.register(exchangeReceiver)
        // Puts the columns on the current mode's side before any mode tab is touched.
        applyModeToColumns()
    }

    override fun onDestroyView() {
        exchangeSelector?.unregister(exchangeReceiver)
        // Drops a pending countdown run so it cannot fire after the view is gone.
        marketTimerView?.removeCallbacks(marketTimer)
        super.onDestroyView()
    }

    /**
     * The decoration is kept so updateHighlight can move its index later.
     */
    override fun createItemDecoration() =
        ColumnHighlightDecoration(requireContext()).also { highlightDecoration = it }

    /**
     * A tap on a strike toggles it as a leg. Starting from a position the tapped strike is the
     * contract the position rolls to.
     */
    override fun onRowSelected(selectedRow: QuotesTableRow, adapter: QuotesAdapter, rowIndex: Int) {
        val sub = chainSubscription ?: return
        val item = selectedRow.position as? ImpactOptionChainSubscription.OptionContractKey ?: return
        val primary = sub.primaryLeg
        // In a rollover (start params with a pair and a primary leg) a tap on another strike asks
        // the server for the combination of the primary and the tapped leg, shown as a rollover.
        // Tapping the primary itself does nothing, and no leg is toggled in this case.
        if (sub.startParams.pair != null && primary != null) {
            if (item.conIdEx != primary.conIdEx) {
                sub.requestComboIdentifier(listOf(primary, item), ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER)
            }
            return
        }
        // Otherwise the leg is toggled; the row's flag is then read back from the subscription,
        // which holds the selection.
        sub.toggleSelectedConid(item.conIdEx)
        item.isSelected = sub.getSelectedConidState(item.conIdEx) != null
        adapter.refresh()
        updateLegFab()
    }

    /**
     * The rows of the current expiration and side were rebuilt. After a new expiration the table
     * scrolls to the strike nearest the underlying price, which the highlight marks.
     */
    fun postTabUpdate(removeSelection: Boolean) {
        // Runs on the UI thread, since the subscription calls this from its own updates.
        postToUi {
            showQuotes()
            // the page holds the new strikes: their rows are built and subscribed before they are laid out
            adapter?.apply { rebuildRows(); if (subscription != null) activate() }
            adapter?.refresh()
            // Only a new expiration passes true, which scrolls the table to the highlighted
            // strike.
            updateHighlight(removeSelection)
            updateLegFab()
        }
    }

    fun postExpiries(expirations: List<ExpirationData>, selected: ExpirationData?, optionChain: OptionChain?) {
        postToUi {
            // Copied, so the tab positions keep matching these expirations whatever the caller
            // does with its list.
            this.expirations = ArrayList(expirations)
            fillingTabs = true
            expirationTabs?.let { tabs ->
                tabs.removeAllTabs()
                // Tabs are added unselected so that only the matching tab below gets selected.
                expirations.forEach { tabs.addTab(tabs.newTab().setText(it.date), false) }
                // With no matching id the index is -1 and no tab is selected.
                val index = expirations.indexOfFirst { it.id == selected?.id }
                if (index >= 0) tabs.getTabAt(index)?.select()
            }
            // The side and mode tabs are restored from the subscription while fillingTabs still
            // mutes their listeners.
            sideTabs?.getTabAt(if (chainSubscription?.getSelectedSide() == OptionType.PUT) 1 else 0)?.select()
            modeTabs?.getTabAt(if (chainSubscription?.mode == ImpactOptionChainSubscription.Mode.SELL) 1 else 0)?.select()
            fillingTabs = false
            optionChain?.let { chain ->
                val exchanges = chain.exchanges.map { it.toString() }
                // The exchange selector shows only when there is more than one exchange to choose
                // from.
                exchangeSelector?.setVisible(exchanges.size > 1)
                exchangeSelector?.updateExchanges(chain.currentExchange ?: "", exchanges)
            }
            // An empty chain gets no table rebuild, so the quotes view is shown here.
            if (expirations.isEmpty()) showQuotes()
        }
    }

    /**
     * The server named the combination of the legs: its details sheet opens (or replaces the one
     * shown) with the legs' quantity.
     */
    fun handleComboDisplayMode(comboIdentifier: ChainInfo, legs: List<ImpactOptionChainSubscription.OptionContractKey>,
                               displayMode: ImpactOptionChainSubscription.ComboDisplayMode, quantity: Int) {
        // The chain id names the combination; without one no sheet opens and the legs are logged.
        val conIdEx = comboIdentifier.chainId
        if (conIdEx.isNullOrEmpty()) {
            CommonUtils2.logError("ImpactOptionChainFragment: no combo id for legs $legs")
            return
        }
        // With no subscription the sheet opens on the buy side.
        val mode = chainSubscription?.mode ?: ImpactOptionChainSubscription.Mode.BUY
        // A rollover passes the quantity as rolloverSize with isRollover set; every other mode
        // passes it as optionSize.
        val sheet = when (displayMode) {
            ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER ->
                ImpactOptionDetailBottomSheetFragment.createMultiLegFragment(mode, conIdEx, orderOrigin(), isRollover = true, rolloverSize = quantity)
            else ->
                ImpactOptionDetailBottomSheetFragment.createMultiLegFragment(mode, conIdEx, orderOrigin(), optionSize = quantity)
        }
        // Only RE_INITIALIZE_CURRENT replaces an open sheet; for the others an open sheet stays
        // and the new one is dropped.
        showDetailSheet(sheet, displayMode == ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT)
    }

    fun updateLegFab() {
        // With no subscription the count is 0, which hides the button.
        val count = chainSubscription?.selectedConids?.size ?: 0
        legsButton?.let { button ->
            button.text = getString(R.string.IMPACT_OPTION_CHAIN_LEGS, count)
            BaseUIUtil.setVisibleOrGone(button, count > 0)
        }
    }

    /**
     * An update of the underlying: its price is shown and moves the highlight.
     */
    fun onRecordUpdate(record: Record) {
        // The text is shown as it comes and parsed without its commas, e.g. "1,234.50" gives
        // 1234.5; text that does not parse gives null, which clears the highlight.
        val last = record.lastPrice()
        underlyingPriceView?.text = last
        underlyingPrice = parsePrice(last)
        // Price updates move the highlight but never scroll the table.
        updateHighlight(false)
    }

    /**
     * An update of an option of the chain: while its market is closed the time to the opening is
     * counted down.
     */
    fun startMarketTimer(record: Record) {
        postToUi {
            marketOpenTime = record.marketOpenTime()
            // Removing the pending run first keeps a single loop when updates come faster than
            // once a second.
            marketTimerView?.removeCallbacks(marketTimer)
            marketTimer.run()
        }
    }

    fun openWizard() {
        val activity = activity ?: return
        startActivity(ImpactOptionsWizardWebAppActivity.newIntent(activity, startParams?.underlying))
    }

    fun requestRefresh() {
        // The loading view stays until the subscription posts its rebuilt data.
        showLoading()
        chainSubscription?.resetSelection()
    }

    fun recreateActivity() {
        activity?.recreate()
    }

    fun getToolbarView(): TwsToolbar? = toolbar

    fun getToolbar(): TwsToolbar? = toolbar

    /**
     * Closes the settings shown over the chain first.
     */
    override fun handleBackPressed(): Boolean {
        // openSettings is what adds an entry here, so popping the back stack closes the settings.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun onLegRemoved(legConidEx: String) {
        val sub = chainSubscription ?: return
        // Toggling removes the leg, as the sheet only reports legs that are selected.
        sub.toggleSelectedConid(ComboContract(legConidEx))
        refreshLegs()
    }

    override fun onCloseRequested() {
        (childFragmentManager.findFragmentByTag(DETAILS_TAG) as? ImpactOptionDetailBottomSheetFragment)?.dismissAllowingStateLoss()
    }

    override fun onLegSizeChanged(legConidEx: String, optionPrice: Int) {
        // The value is stored as the leg's quantity, then the sheet is rebuilt for the changed
        // legs.
        chainSubscription?.setSelectedQuantity(ComboContract(legConidEx), optionPrice)
        refreshLegs()
    }

    override fun onAddToStrategy(conIdEx: String) {
        val sub = chainSubscription ?: return
        val contract = ComboContract(conIdEx)
        // Only an unselected contract is toggled, since toggling a selected one would remove it;
        // the sheet closes either way.
        if (sub.getSelectedConidState(contract) == null) sub.toggleSelectedConid(contract)
        onCloseRequested()
        adapter?.refresh()
        updateLegFab()
    }

    private fun refreshLegs() {
        adapter?.refresh()
        updateLegFab()
        val legs = selectedLegs()
        // Two or more legs ask the server for the new combination, whose sheet replaces the open
        // one; one or no leg closes the sheet.
        if (legs.size > 1) {
            chainSubscription?.requestComboIdentifier(legs, ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT)
        } else {
            onCloseRequested()
        }
    }

    /**
     * One leg opens its own details; several are first named as a combination by the server.
     */
    private fun openLegs() {
        val sub = chainSubscription ?: return
        val legs = selectedLegs()
        // With no legs selected nothing opens.
        when {
            legs.size == 1 -> showDetailSheet(
                ImpactOptionDetailBottomSheetFragment.createSingleLegFragment(sub.mode, legs[0].conIdEx.toString(), startParams?.underlying, orderOrigin()),
                false)
            legs.size > 1 -> sub.requestComboIdentifier(legs, ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG)
        }
    }

    /**
     * The selected legs, in the order they were chosen, as rows of the current table where shown.
     */
    private fun selectedLegs(): List<ImpactOptionChainSubscription.OptionContractKey> {
        val sub = chainSubscription ?: return emptyList()
        // Only rows of the current page are found. Legs of another expiration or side get a key
        // with an empty first field, the subscription's currency (or empty) and the contract.
        val rows = adapter?.quotePage?.rows?.filterIsInstance<ImpactOptionChainSubscription.OptionContractKey>() ?: emptyList()
        return sub.selectedConids.keys.map { contract ->
            rows.firstOrNull { it.conIdEx == contract } ?: ImpactOptionChainSubscription.OptionContractKey("", sub.currency ?: "", contract)
        }
    }

    private fun showDetailSheet(sheet: ImpactOptionDetailBottomSheetFragment, replaceShown: Boolean) {
        // One details sheet at a time is found under DETAILS_TAG.
        val shown = childFragmentManager.findFragmentByTag(DETAILS_TAG) as? ImpactOptionDetailBottomSheetFragment
        if (shown != null) {
            if (!replaceShown) return
            shown.dismissAllowingStateLoss()
        }
        // The listener lets leg removal, size changes and close requests come back to this
        // fragment.
        sheet.setListener(this)
        sheet.show(childFragmentManager, DETAILS_TAG)
    }

    private fun openSettings() {
        // Repeated taps while the settings are shown add nothing.
        if (childFragmentManager.findFragmentByTag(SETTINGS_TAG) != null) return
        childFragmentManager.beginTransaction()
            .add(R.id.settings_container, ImpactOptionSettingFragment(), SETTINGS_TAG)
            .addToBackStack(SETTINGS_TAG)
            .commit()
    }

    /**
     * The flag sits under the last strike below the underlying price; on a new expiration the
     * table scrolls there.
     */
    private fun updateHighlight(scroll: Boolean) {
        val sub = chainSubscription ?: return
        val price = underlyingPrice
        if (price == null) {
            highlightDecoration?.setHighlight(null, null)
            return
        }
        // Example: price 101 over strikes 95, 100 and 105 gives 2 below, so index 1, the row of
        // 100. With no strike below, the index is null and no row is flagged.
        val below = sub.countStrikesBelow(price)
        val index = if (below > 0) below - 1 else null
        highlightDecoration?.setHighlight(index, underlyingPriceView?.text?.toString())
        recyclerView?.let { list ->
            if (scroll && index != null) list.scrollToPosition(index)
            // Item decorations are invalidated so the flag is drawn at its new row.
            list.invalidateItemDecorations()
        }
    }

    /**
     * The price columns show the ask (buy) or the bid (sell) side: the first or second of their
     * header values.
     */
    private fun applyModeToColumns() {
        // Only columns with several header values switch; buyValue and sellValue are their value
        // indices.
        val side = if (chainSubscription?.mode == ImpactOptionChainSubscription.Mode.SELL) COMPANION.sellValue else COMPANION.buyValue
        // When no layout is registered under the name, the columns are left as they are.
        val layout = QuotesAdapter.layoutFor(null, layoutName()) ?: return
        (layout.fixedColumns + layout.columns).filterIsInstance<BaseColumn2>()
            .filter { it.hasMultipleValues() }
            .forEach { it.setSelectedIndex(side) }
    }

    /**
     * Used when the start params name no source.
     */
    private fun orderOrigin(): String = startParams?.source ?: "ImpactOptionChain"

    /**
     * Any setting other than the detailed code name, including none, gives the simple layout.
     */
    private fun layoutName(): String =
        if (ConfigStorage.instance.impactOptionsColumnMode == ImpactOptionSettingFragment.ColumnMode.DETAILED.codeName())
            "IMPACT_OPTION_CHAIN_DETAILED" else "IMPACT_OPTION_CHAIN_SIMPLE"

    private fun parsePrice(text: String?): Double? = text?.replace(",", "")?.toDoubleOrNull()

    /**
     * Only a selection acts; reselecting the current tab does nothing, so the active expiration is
     * not requested again.
     */
    private fun tabListener(onSelected: (TabLayout.Tab) -> Unit) = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = onSelected(tab)
        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = Unit
    }

    companion object COMPANION {
        /** The side of the price columns: their header value index. */
        const val buyValue = 0
        const val sellValue = 1

        /**
         * Shared by addStartupParam and startParams, so both read and write the same entry.
         */
        private const val STARTUP_PARAM_KEY = "atws.impact.options.chain.startup_param"
        private const val DETAILS_TAG = "ImpactOptionDetailBottomSheetFragment"
        private const val SETTINGS_TAG = "ImpactOptionSettingFragment"

        /**
         * Fills the argument that createSubscription requires and returns the same bundle for
         * chaining.
         */
        fun addStartupParam(bundle: Bundle, startupParam: OptionsUtils.ChainParams): Bundle {
            bundle.putParcelable(STARTUP_PARAM_KEY, startupParam)
            return bundle
        }
    }
}
