/*
 * Builds the trade launchpad screen: a contract search entry, a panel of recent or most-active
 * records, a grid of tool tiles, daily P&L fields and a push-notification banner. Records come
 * from the subscription's record list; showRecentlyViewed or showMostActive refreshes the panel,
 * and onRecordChanged pushes single updates into the adapter. Company logos are requested once per
 * record key, and the shared companyLogoShown map tracks which keys are done. Logo, account and
 * FYI listeners redraw parts of the view. The logo and account listeners are added in
 * onResumeGuarded and removed in onRefreshed, and every callback checks for a host before touching
 * views.
 */
package atws.activity.tradelaunchpad

import contract.SecType

import app.nav.AppFacade

import account.AccountListener2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import java.util.Collections

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.calendar.CalendarActivity
import atws.activity.config.SettingsActivity
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.activity.main.RootContainerActivity
import atws.activity.mta.MtaActivity
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioContainerView
import atws.activity.portfolio.PortfolioSubscription
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingScreen
import atws.shared.app.BackgroundExecutor
import atws.shared.app.BaseClient
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoManager
import atws.shared.options.OptionsUtils
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.util.FyiBundles
import atws.shared.util.ObjectCallback
import atws.shared.util.ScreenMetrics
import atws.shared.util.BaseUIUtil
import atws.shared.util.SelectContractIntents
import atws.ui.scanner.AScannerType

import app.optionsintent.MultiSelectionIntents
import app.sso.SsoAuthenticator
import app.logging.StringUtils
import app.fyi.config.FYIConfiguration
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable
import bot.BotLauncher
import resources.StringResources

import contract.OptionsWizardMode

import control.Record

import feature.fyi.lib.model.FyiConfigType

import app.fyi.counter.FyiCounter

import portfolio.Partition

import ixrivik.BaseRemoteFileDownloader

import ssoserver.SsoAction

import utils.CommonUtils2
import utils.FeaturesHelper

/**
 * Hosts the launchpad as a root container page, so several container hooks return fixed values
 * such as an empty title, hidden search and no page settings.
 */
class TwsTradeLaunchpadFragment : BaseFragment<TradeLaunchpadSubscription>(), PortfolioContainerView,
    RootContainerActivity.RootContainerFragment {

    private var recentsList: RecyclerView? = null
    private var recentsAdapter: TradeLaunchpadRecentAdapter? = null
    private var recentPanel: View? = null
    private var recentLabel: TextView? = null
    private var toolboxGrid: GridLayout? = null
    private var dailyPnlView: TextView? = null
    private var dailyPnlPercView: TextView? = null
    /**
     * Maps record key to whether a logo was already requested. It is synchronized because
     * preloadCompanyLogos writes to it from a background executor thread, and onRecordChanged
     * writes to it as well.
     */
    private val companyLogoShown = Collections.synchronizedMap(HashMap<Any, Boolean>())

    /**
     * Exposed as a plain field for Java callers. It is set in initViews, cleared in clearRootView
     * and filled in by the FYI callbacks.
     */
    @JvmField
    var pushNotifAdvView: TextView? = null

    /**
     * Both download arguments are ignored, so any finished logo download redraws every visible
     * recent item.
     */
    private val logoUpdateListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ ->
        recentsAdapter?.notifyDataSetChanged()
    }

    /**
     * Account changes are posted to the platform thread. The host check skips the rebuild once the
     * fragment is detached, because rebuildToolbox inflates through this fragment's
     * layoutInflater.
     */
    private val refreshListener = AccountListener2 {
        BaseTwsPlatform.post {
            if (getHostActivity() != null) {
                rebuildToolbox()
            }
        }
    }

    /**
     * Both FYI callbacks hop to the UI thread before touching the banner view, and they drop the
     * update if the fragment no longer has a host.
     */
    private val featureListener = object : FyiCounter.FeatureListener {
        override fun accept(conf: FYIConfiguration) {
            BaseUIUtil.runOnUiThread {
                if (getHostActivity() != null) {
                    applyFyiSetting(conf)
                }
            }
        }

        override fun onConfigTypeChanged(type: FyiConfigType) {
            BaseUIUtil.runOnUiThread {
                if (getHostActivity() != null) {
                    applyFyiNotice(type)
                }
            }
        }
    }

    override fun onCreateGuarded2(bundle: Bundle?) {}

    /**
     * The subscription is created before inflation so that initViews can cast it and hand it to
     * the recents adapter.
     */
    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        getOrCreateSubscription()
        val view = inflater.inflate(R.layout.tws_trade_launchpad_fragment, parent, false)
        initViews(view!!)
        return view
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TradeLaunchpadSubscription? {
        return TradeLaunchpadSubscription(key)
    }

    /**
     * The listener is registered only when FYI is enabled. The "TP" key matches the one used for
     * the settings bundle in openNotificationSettings.
     */
    override fun onDataLoaded() {
        if (FeaturesHelper.getInstance().isFyiEnabled) {
            BaseClient.getInstance().fyiCounterInstance?.registerListener("TP", featureListener)
        }
    }

    /**
     * The adapter is detached from the list before the references are dropped, so the RecyclerView
     * holds no adapter once the root view is cleared.
     */
    override fun clearRootView() {
        super.clearRootView()
        recentsAdapter = null
        recentsList?.adapter = null
        recentsList = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
        pushNotifAdvView = null
    }

    /**
     * Listeners are added on every resume and removed in onRefreshed. The layout of the recent
     * list is resolved here because it needs the parent's measured width.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoManager.getInstance().addListener(logoUpdateListener)
        RecurringInvestmentManager.getInstance().addAccountListener(refreshListener)
        updateRecentLayout()
    }

    /**
     * The listeners are removed before super runs, which undoes exactly what onResumeGuarded
     * added.
     */
    override fun onRefreshed() {
        CompanyLogoManager.getInstance().removeListener(logoUpdateListener)
        RecurringInvestmentManager.getInstance().removeAccountListener(refreshListener)
        super.onRefreshed()
    }

    override fun getTitle(): String = ""

    override fun getSubscriptionName(): String = TAG

    override fun isSearchVisible(): Boolean = false

    override fun getPageSettings(): PortfolioSubscription.SelectionListener? = null

    override fun onPageSelected() {}

    /**
     * The adapter always gets the change. A logo is requested only for records with an underlying
     * and only the first time, e.g. a second update for the same key finds true in
     * companyLogoShown and skips the request.
     */
    override fun onRecordChanged(record: Record) {
        recentsAdapter?.notifyRecordChanged(record)
        if (StringUtils.isNotEmpty(record.underlying)) {
            val shown = CommonUtils2.valueOrDefaultBoolean(companyLogoShown[record.key], false)
            if (!shown) {
                CompanyLogoManager.getInstance().requestLogo(record, BaseTradeLaunchpadFragment.LOGO_TYPE)
                companyLogoShown[record.key] = true
            }
        }
    }

    /**
     * With no activity the method returns early and leaves every view field null, so the later
     * null-safe calls on those fields do nothing.
     */
    private fun initViews(view: View) {
        val activity = activity
        if (activity == null) {
            log.error("FragmentActivity was null inside $subscriptionName")
            return
        }

        view.findViewById<View>(R.id.search_symbols).setOnClickListener {
            startActivity(SelectContractIntents.createBaseIntent(activity))
        }

        recentsList = view.findViewById(R.id.recents_list)
        val isTablet = BaseUIUtil.isTabletLayout()
        val isPortrait = ScreenMetrics.isPortrait(activity)

        recentPanel = view.findViewById(R.id.recent_panel)
        recentLabel = view.findViewById(R.id.recent_label)

        recentsList?.let {
            it.setHasFixedSize(true)
            it.itemAnimator = null
        }

        // The subscription created by createSubscription is cast here to PortfolioSubscription
        // before it is given to the adapter.
        val subscription = getOrCreateSubscription() as PortfolioSubscription
        recentsAdapter = TradeLaunchpadRecentAdapter(subscription, requireContext()).apply {
            setItemClickListener { _, record, _ -> openContractDetails(record as Record) }
        }
        recentsList?.adapter = recentsAdapter

        toolboxGrid = view.findViewById<GridLayout>(R.id.toolbox_grid_layout)?.apply {
            // Tablet in landscape gets 2 columns, phone in portrait gets 2, tablet in portrait
            // gets 4 and phone in landscape gets 4.
            val columns = if ((isTablet && !isPortrait) || (!isTablet && isPortrait)) 2 else 4
            columnCount = columns
        }
        rebuildToolbox()

        dailyPnlView = view.findViewById(R.id.daily_pnl)
        dailyPnlPercView = view.findViewById(R.id.daily_pnl_perc)
        pushNotifAdvView = view.findViewById(R.id.trade_push_notif_adv)
    }

    /**
     * Clears the grid and then inflates one tile per available tool. BUY and SELL have their own
     * layouts and every other tool shares the generic tile.
     */
    fun rebuildToolbox() {
        toolboxGrid?.removeAllViews()
        for (toolboxToolType in ToolboxToolType.availableTools()) {
            val layout = when (toolboxToolType) {
                ToolboxToolType.BUY -> R.layout.tws_trade_launchpad_toolbox_buy_item
                ToolboxToolType.SELL -> R.layout.tws_trade_launchpad_toolbox_sell_item
                else -> R.layout.tws_trade_launchpad_toolbox_tool_item
            }

            val inflater = layoutInflater
            val grid = toolboxGrid
            // The view is inflated against the grid without attaching it, so it gets GridLayout
            // parameters and is added explicitly at the end of the loop.
            val itemView = inflater.inflate(layout, grid, false)

            itemView.findViewById<TextView>(R.id.text)?.let { textView ->
                toolboxToolType.string?.let(textView::setText)
                // Each tool sets its own line limit for the label, and the text is set only when
                // the tool provides one.
                textView.maxLines = toolboxToolType.maxLines()
            }

            toolboxToolType.iconRes?.let { iconRes ->
                itemView.findViewById<ImageView>(R.id.icon)?.setImageResource(iconRes)
            }

            // The "new" badge is shown or collapsed per tool on every rebuild, so its state
            // follows showNewLabel each time.
            itemView.findViewById<View>(R.id.new_badge)?.visibility = if (toolboxToolType.showNewLabel()) View.VISIBLE else View.GONE

            // The tile's own context is passed on, which lets the context-based launches work
            // without calling requireContext.
            itemView.setOnClickListener {
                itemView.context.let {
                    launchToolboxTool(it, toolboxToolType)
                }
            }
            toolboxGrid?.addView(itemView)
        }
    }

    /**
     * Dispatches a tile tap to its screen. The SSO, bot and assistant branches use the passed
     * context, while the other branches use requireActivity or requireContext, which throw if the
     * fragment is detached.
     */
    fun launchToolboxTool(context: Context, tool: ToolboxToolType) {
        when (tool) {
            // The side character, 'B' or 'S', is carried into the order edit intent built in
            // startOrderTicket.
            ToolboxToolType.BUY -> launchOrderTicket('B')
            ToolboxToolType.SELL -> launchOrderTicket('S')

            // The option chain and the option wizard share the no-collapse flag and differ in the
            // wizard mode they pass: DO_NOT_ADD here and REPLACE_OPTION_CHAIN for the wizard.
            ToolboxToolType.OPTION_CHAIN -> {
                val intent = MultiSelectionIntents.createDefaultIntent(requireActivity())
                intent.putExtra("no_collapse", "true")
                intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.id)
                startActivity(intent)
            }

            ToolboxToolType.OPTION_WIZARD -> {
                val intent = MultiSelectionIntents.createMultiSelectionIntent(requireActivity(), StringResources.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD))
                intent.putExtra("no_collapse", "true")
                intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.id)
                startActivity(intent)
            }

            ToolboxToolType.STOCK_SCANNER -> startActivity(AScannerType.STOCK_SCANNER.intentToOpenScreen(requireContext(), null))
            ToolboxToolType.ADVANCED_SCANNER -> startActivity(AScannerType.CCP_SCANNER.intentToOpenScreen(requireContext(), null))
            ToolboxToolType.ADVANCED_SCREENER -> startActivity(AScannerType.SCREENER.intentToOpenScreen(requireContext(), null))
            ToolboxToolType.EVENT_CALENDAR -> CalendarActivity.start(requireContext())
            ToolboxToolType.RECURRING_INVESTMENT -> SsoAuthenticator.openSsoByType(context, RecurringInvestmentManager.getRequestFactory())

            // Book trader contract selection is limited to STK, OPT, FUT, FOP, CASH and WAR. It
            // preselects the sec types from alraFenDefault and redirects to BOOK_TRADER in
            // single-selection mode.
            ToolboxToolType.BOOK_TRADER -> {
                val intent = SelectContractIntents.createSecTypeRedirectIntent(
                    requireActivity(),
                    arrayOf(SecType.STK.toString(), SecType.OPT.toString(), SecType.FUT.toString(), SecType.FOP.toString(), SecType.CASH.toString(), SecType.WAR.toString()),
                    SecType.selectionOf(SecType.alraFenDefault()),
                    RedirectTarget.BOOK_TRADER,
                    OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION
                )
                intent.putExtra("no_collapse", "true")
                startActivity(intent)
            }

            // The native event trader screen wins when it is enabled, and SSO is the fallback.
            // With both flags off the tap does nothing.
            ToolboxToolType.EVENT_TRADER -> {
                if (FeaturesHelper.getInstance().isEventTraderEnabled) {
                    startActivity(AppFacade.getRootIntents().getEventTraderIntent(context))
                } else if (FeaturesHelper.getInstance().isEventTraderSsoEnabled) {
                    SsoAuthenticator.openSsoByType(context, SsoAction.createEventTrader())
                }
            }

            ToolboxToolType.TAX_OPTIMIZER -> openTaxOptimizer()
            ToolboxToolType.CRYPTO_PLUS -> SsoAuthenticator.openSsoByType(context, SsoAction.CRYPTO)
            ToolboxToolType.CONNECTIONS -> openConnections()
            ToolboxToolType.IPO_SUBSCRIPTIONS -> SsoAuthenticator.openSsoByType(context, SsoAction.IPO_SUBSCRIPTION)
            ToolboxToolType.ASK_IBOT -> BotLauncher.startInFyiMode(context)
            ToolboxToolType.TRADING_ASSISTANT -> startActivity(Intent(context, MtaActivity::class.java))
            ToolboxToolType.TRADING_SETTINGS -> {
                val activity = requireActivity()
                TradingSettingsActivity.startWithTitle(activity as BaseActivity, StringResources.getString(R.string.TRADING_PRESETS))
            }
            // Shows a message dialog keyed by "mobile_trade" rather than opening a screen.
            ToolboxToolType.IA_PORTFOLIOS -> {
                val commonIntents = AppFacade.getFragmentLauncher()
                commonIntents.showMessageDialog(activity as FragmentActivity, "mobile_trade")
            }
        }
    }

    /**
     * The order ticket is not opened directly: the callback goes through RoRwSwitchLogic, which
     * supplies the context it runs with. Without an activity nothing happens.
     */
    private fun launchOrderTicket(action: Char) {
        val callback = ObjectCallback<Context> { context ->
            startOrderTicket(action, context)
        }
        activity?.let { RoRwSwitchLogic.startWithCallback(it, callback) }
    }

    /**
     * Copies the record's storage, sec type and underlying into a quote item, tagging it with a
     * TradeLaunchpad originator, and opens contract details with it as a parcelable extra.
     */
    private fun openContractDetails(record: Record) {
        val item = QuotePersistentItem(record.storage)
        item.secType = record.secType
        item.underlying = record.underlying
        item.originator = "TradeLaunchpad"
        val context = requireActivity()
        val intent = Intent(context, AppFacade.getAlertIntents().contractDetailsClass)
        intent.putExtra("atws.contractdetails.data", ContractSelectedParcelable(item))
        context.startActivity(intent)
    }

    /**
     * Like launchOrderTicket, this routes through RoRwSwitchLogic, and nothing happens without an
     * activity.
     */
    private fun openTaxOptimizer() {
        val callback = ObjectCallback<Context> { context ->
            startTaxOptimizer(context)
        }
        activity?.let { RoRwSwitchLogic.startWithCallback(it, callback) }
    }

    /**
     * Passes no contract and asks for the related tab, so contract selection leads to the
     * connections view in single-selection mode.
     */
    private fun openConnections() {
        val context = requireContext()
        val intent = SelectContractIntents.createContractDetailsIntent(
            context,
            null,
            false,
            ContractDetails4TabDescriptor.related.code(),
            OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION
        )
        context.startActivity(intent)
    }

    /**
     * Shows the banner with an on or off message formatted with the config type's name. Tapping it
     * opens notification settings.
     */
    private fun applyFyiSetting(conf: FYIConfiguration) {
        pushNotifAdvView?.apply {
            visibility = View.VISIBLE
            text = StringResources.getFormatted(
                if (conf.isEnabled) R.string.FYI_SETTING_ON else R.string.FYI_SETTING_OFF,
                conf.type.name
            )
            setOnClickListener { openNotificationSettings() }
        }
    }

    /**
     * Shows the banner with the type's own text instead of the on/off message, and uses the same
     * tap action.
     */
    private fun applyFyiNotice(type: FyiConfigType) {
        pushNotifAdvView?.apply {
            visibility = View.VISIBLE
            text = type.text
            setOnClickListener { openNotificationSettings() }
        }
    }

    private fun openNotificationSettings() {
        SettingsActivity.openSettings(requireActivity(), SettingScreen.NOTIFICATION, FyiBundles.createSettingBundle("TP"))
    }

    /**
     * A null partition or summary leaves the existing P&L text and colors unchanged.
     */
    fun updatePnl(partition: Partition?) {
        val summary = partition?.summary
        if (summary != null) {
            setPnlText(dailyPnlView, summary.dailyPnl)
            setPnlText(dailyPnlPercView, summary.dailyPnlPerc)
        }
    }

    /**
     * The text color is derived from the same string value that is displayed.
     */
    private fun setPnlText(view: TextView?, value: String?) {
        view?.text = StringUtils.toDisplayString(value)
        view?.setTextColor(BaseUIUtil.getColorByString(value, context))
    }

    /**
     * A layout manager is assigned only once per list. A landscape tablet gets a grid sized from
     * the parent's measured width, e.g. width 1000, item 200 and margin 10 gives 1000 / 220 = 4
     * spans and an item limit of 8. Other devices get an unlimited horizontal list.
     */
    fun updateRecentLayout() {
        recentsList?.let { recents ->
            if (recents.layoutManager == null) {
                val isTablet = BaseUIUtil.isTabletLayout()
                val isPortrait = ScreenMetrics.isPortrait(activity)
                recentsList?.layoutManager = if (isTablet && !isPortrait) {
                    val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                    val margin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)

                    val viewParent = recentsList?.parent
                    val parent = if (viewParent is ViewGroup) viewParent else null
                    // If the parent is not a ViewGroup, the method returns without a layout
                    // manager, and the next resume tries again.
                    val width = parent?.measuredWidth ?: return
                    // The span count is at least 1, so a zero width from an unmeasured parent
                    // still yields a usable grid.
                    val spanCount = (width / (itemWidth + margin * 2)).coerceAtLeast(1)
                    // Two rows of recent items on a landscape tablet
                    recentsAdapter?.itemLimit = spanCount * 2
                    recentsAdapter?.notifyDataSetChanged()
                    GridLayoutManager(activity, spanCount)
                } else {
                    recentsAdapter?.itemLimit = null
                    recentsAdapter?.notifyDataSetChanged()
                    LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                }
            }
        }
    }

    /**
     * Only the label differs from showMostActive. The records are refreshed only once a
     * subscription exists.
     */
    fun showRecentlyViewed() {
        recentLabel?.text = StringResources.getString(R.string.RECENTLY_VIEWED)
        if (subscription != null) {
            refreshRecents()
        }
    }

    fun showMostActive() {
        recentLabel?.text = StringResources.getString(R.string.MOST_ACTIVE)
        if (subscription != null) {
            refreshRecents()
        }
    }

    /**
     * The whole recent panel collapses when there are zero records.
     */
    fun setRecentVisible(size: Int) {
        val visible = size != 0
        BaseUIUtil.setVisibleOrGone(recentPanel, visible)
    }

    /**
     * Updates the panel's visibility, queues the logo preload and redraws the adapter from the
     * subscription's current record list.
     */
    private fun refreshRecents() {
        val records = getOrCreateSubscription().recordList
        setRecentVisible(records.size)
        loadCompanyLogos(records)
        recentsAdapter?.notifyDataSetChanged()
    }

    private fun loadCompanyLogos(records: List<Record>) {
        // The list is copied so the background loop iterates a snapshot, unaffected by later
        // changes to the subscription's list.
        val records2 = ArrayList(records)
        BackgroundExecutor.getInstance()?.execute { preloadCompanyLogos(records2, this) }
    }

    companion object {
        private const val TAG = "TwsTradeLaunchpadFragment"

        /**
         * Runs on the background executor. It requests logos for records that have an underlying
         * and marks their keys, so onRecordChanged will not request them again.
         */
        private fun preloadCompanyLogos(records: ArrayList<Record>, fragment: TwsTradeLaunchpadFragment) {
            for (record in records) {
                if (StringUtils.isNotEmpty(record.underlying)) {
                    CompanyLogoManager.getInstance().requestLogo(record, BaseTradeLaunchpadFragment.LOGO_TYPE)
                    fragment.companyLogoShown[record.key] = true
                }
            }
        }

        /**
         * Opens the order edit intent with the given side character in single-selection mode.
         */
        private fun startOrderTicket(action: Char, context: Context) {
            context.startActivity(
                SelectContractIntents.createOrderEditIntent(context, action, null, false, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION)
            )
        }

        /**
         * Tax optimizer contract selection is limited to STK, OPT and BOND, with the preselection
         * taken from taxOptimizerDefault.
         */
        private fun startTaxOptimizer(context: Context) {
            context.startActivity(
                SelectContractIntents.createSecTypeRedirectIntent(
                    context,
                    arrayOf(SecType.STK.toString(), SecType.OPT.toString(), SecType.BOND.toString()),
                    SecType.selectionOf(SecType.taxOptimizerDefault()),
                    RedirectTarget.TAX_OPTIMIZER,
                    OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION
                )
            )
        }
    }
}
