/*
 * Shows a strip of counter columns for orders, trades, in-the-money options and recurring
 * investments, and turns a tap on a column into navigation. The view model is built in
 * onCreateGuarded2, and onViewReady collects its counterState; each emitted state is rebuilt into
 * a list of rows and separators for the adapter. An ITM options tap does not navigate at once: it
 * goes to the view model, and the page opens when a later state carries itmOptionsOpenEvent. Every
 * resume refreshes the recurring investment data that feeds the recurring column.
 */
package atws.activity.tradelaunchpad

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.portfolio.PortfolioContainerFragment
import atws.activity.portfolio.PortfolioPages
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder
import atws.shared.transactionhistory.TransactionHistoryMode
import atws.shared.transactionhistory.TransactionHistoryPageType
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScreenMetrics
import control.Control
import app.nav.AppFacade
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import localization.LocalizedStrings
import navigation2.NavigationHandler
import app.sso.SsoAuthenticator
import app.logging.StringUtils

internal class TradePageCounterFragment : BaseFragment<BaseSubscription>(), TradePageCounterListener {
    companion object

    /**
     * Assigned in onViewReady before the collection starts, so updateColumns always finds it
     * initialised.
     */
    private lateinit var m_tradePageCounterColumnAdapter: TradePageCounterAdapter
    private lateinit var m_viewModel: TradePageCounterViewModel

    /**
     * The fragment's arguments become the default values of the view model's SavedStateHandle, and
     * the view model is kept across configuration changes.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        m_viewModel = ViewModelProvider(
            owner = this,
            factory = SavedStateViewModelFactory(requireActivity().application, this, arguments),
        ).get(TradePageCounterViewModel::class.java)
    }

    override fun onPageCounterTypeSelected(type: TradePageCounterType) {
        when (type) {
            TradePageCounterType.ORDERS -> openTransactionHistory(TransactionHistoryPageType.ORDERS)
            TradePageCounterType.TRADES -> openTransactionHistory(TransactionHistoryPageType.TRADES)
            // Handled through the view model, so the options page opens from updateColumns once
            // the resulting state arrives.
            TradePageCounterType.ITM_OPTIONS -> m_viewModel.triggerItmOptionsEvent()
            TradePageCounterType.RECURRING -> {
                val recurringInvestmentManager = RecurringInvestmentManager.getInstance()
                // With zero investments the user is sent through the SSO flow built from the
                // recurring investment request factory instead of to an empty history page; with
                // no host activity the tap does nothing.
                if (recurringInvestmentManager.countInvestments() == 0) {
                    val activity = getHostActivity()
                    if (activity != null) {
                        SsoAuthenticator.openSsoByType(activity, RecurringInvestmentManager.getRequestFactory())
                    }
                } else {
                    openTransactionHistory(TransactionHistoryPageType.RECURRING)
                }
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.trade_page_counter_fragment, container, false)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        m_tradePageCounterColumnAdapter = TradePageCounterAdapter(this)
        view.findViewById<RecyclerView>(R.id.rvTradePageCounter).adapter = m_tradePageCounterColumnAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is resumed and restarts on each resume, so a
            // pending options event is acted on only when the fragment is visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                m_viewModel.counterState.collectLatest {
                    updateColumns(it)
                }
            }
        }
    }

    /**
     * Refreshes on every resume so the recurring count is current; with no activity it only logs.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val currentActivity = activity
        if (currentActivity == null) {
            logger().err("FragmentActivity was null inside ${getSubscriptionName()}")
        } else {
            RecurringInvestmentManager.getInstance().refreshInvestments(currentActivity)
        }
    }

    override fun getSubscriptionName() = "TradePageCounterFragment"
    /**
     * Returns the null subscription, so this fragment opens no data subscription of its own.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION
    override fun isSearchVisible() = false

    private fun updateColumns(vs: TradePageCounterViewState) {
        val rows = mutableListOf<TradePageCounterColumn>()
        // Counts how many of the four counter strings are non-empty; only this count, not the list
        // below, sets the layout flag.
        val columnCount = listOf(
            !StringUtils.isEmpty(vs.tradeCountStr),
            !StringUtils.isEmpty(vs.orderCountStr),
            !StringUtils.isEmpty(vs.itmOptionCountStr),
            !StringUtils.isEmpty(vs.recurringInvestmentCountStr),
        ).count { it }
        // True when at most two counters have values, or the screen is not portrait, or a tablet
        // layout is used. For example, three filled counters on a portrait phone give false, while
        // the same three in landscape give true.
        val isLessThanThreeColumn = columnCount <= 2 || !ScreenMetrics.isPortraitMetrics(activity) || BaseUIUtil.isTabletLayout()

        // The orders and trades columns are added whatever their strings hold; the ITM and
        // recurring columns are added only when their strings are non-null.
        rows.add(
            TradePageCounterRow(
                vs.orderCountStr,
                LocalizedStrings.getString(R.string.ORDERS) + getSortArrow(),
                TradePageCounterType.ORDERS,
                isLessThanThreeColumn,
            ),
        )
        // Each separator goes before the column that follows it and is numbered by its slot (1 to
        // 3). With all four counters the list has seven items: orders, separator 1, trades,
        // separator 2, ITM, separator 3, recurring.
        rows.add(SeparatorColumn(1, isLessThanThreeColumn))
        rows.add(
            TradePageCounterRow(
                vs.tradeCountStr,
                LocalizedStrings.getString(R.string.TRADES) + getSortArrow(),
                TradePageCounterType.TRADES,
                isLessThanThreeColumn,
            ),
        )
        vs.itmOptionCountStr?.let {
            rows.add(SeparatorColumn(2, isLessThanThreeColumn))
            rows.add(
                TradePageCounterRow(
                    it,
                    LocalizedStrings.getString(R.string.OPTIONS_ITM) + getSortArrow(),
                    TradePageCounterType.ITM_OPTIONS,
                    isLessThanThreeColumn,
                ),
            )
        }
        vs.recurringInvestmentCountStr?.let {
            rows.add(SeparatorColumn(3, isLessThanThreeColumn))
            rows.add(
                TradePageCounterRow(
                    it,
                    LocalizedStrings.getString(R.string.RECURRING) + getSortArrow(),
                    TradePageCounterType.RECURRING,
                    isLessThanThreeColumn,
                ),
            )
        }
        m_tradePageCounterColumnAdapter.submitList(rows)

        // The open event is acted on while building this state, and clearCounters is called right
        // after opening the page.
        vs.itmOptionsOpenEvent?.let {
            openOptionsPage(vs)
            m_viewModel.clearCounters()
        }
    }

    /**
     * The arrow points up and left in right-to-left layouts so that it mirrors the text direction.
     */
    fun getSortArrow(): String {
        return if (BaseUIUtil.isRtlLayout()) " ↖" else " ↗"
    }

    fun openTransactionHistory(type: TransactionHistoryPageType) {
        val currentActivity = activity
        // Without an attached activity nothing can be started, so the tap is only logged.
        if (currentActivity == null) {
            logger().err("FragmentActivity was null inside ${getSubscriptionName()}")
            return
        }
        val intent = TransactionHistoryIntentBuilder(type)
            .setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
            .setTransparent(true)
            .build(currentActivity)
        // Opens inside the current navigation host only when the activity supports it and the user
        // setting asks for it. Null settings count as false. Only the intent's extras are passed
        // on, with the transaction history screen as the target.
        if (currentActivity is NavigationHandler &&
            UserPersistentStorage.getPersistentSettings()?.shouldOpenInRoot() == true
        ) {
            currentActivity.openScreen(AppFacade.getAlertIntents().transactionHistoryActivity, intent.extras)
        } else {
            currentActivity.startActivity(intent)
        }
    }

    /**
     * Opens the portfolio options page through the nav menu when options are available,
     * otherwise starts the option exercise list activity.
     */
    fun openOptionsPage(vs: TradePageCounterViewState) {
        // A count of "0" or a blank count sends the user to the exercise list, as do being
        // disconnected or having the options portfolio page disabled.
        if (!Control.instance().isConnected() ||
            !PortfolioPages.pageEnabled(PortfolioPages.OPTIONS) ||
            vs.optionsCountStr.isNullOrBlank() ||
            vs.optionsCountStr == "0"
        ) {
            val intent = Intent(activity, AppFacade.getAlertIntents().optionExerciseListActivity)
            intent.putExtra("open_in_root", false)
            activity?.startActivity(intent)
        } else {
            val currentActivity = activity
            // If the host is not a BaseActivity or has no nav menu controller, this branch opens
            // nothing.
            if (currentActivity is BaseActivity) {
                currentActivity.navMenuController?.also {
                    it.navigateOnMain(
                        PortfolioContainerFragment::class.java,
                        Intent().also { intent ->
                            intent.putExtras(
                                Bundle().also {
                                    it.putBoolean("open_in_root", true)
                                    // The page-name extra selects the Options tab inside the
                                    // portfolio container.
                                    it.putString("atws.activity.tabbed.page.name", PortfolioPages.OPTIONS.symbol())
                                },
                            )
                        },
                    )
                }
            }
        }
    }
}
