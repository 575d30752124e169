/*
 * Shows a portfolio's live orders with a local text filter, a sort selector, an empty-state
 * placeholder and links to transaction history. UI handlers call PortfolioOrdersSubscription to
 * set modes or emit events, the subscription publishes PortfolioOrdersViewState on viewStateFlow,
 * and applyState reacts while the view is at least STARTED, clearing each one-shot event it
 * handles. findViews must run in onViewReady before listeners are attached, because every view
 * reference is null until then. When the parent is PortfolioContainerFragment, the overflow menu
 * and the footer gain transaction-history, metrics, tab-management and privacy entries.
 */
package atws.activity.portfolio

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import atws.app.R
import atws.activity.jaltavio.OrdersFragment
import atws.activity.portfolio.edit.PortfolioPagesEditActivity
import atws.activity.trades.unlimited.UnlimitedTradesActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import navigation2.NavigationHandler as IRootContainer
import atws.shared.orders.OrderStatus
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder
import atws.shared.transactionhistory.TransactionHistoryMode
import atws.shared.transactionhistory.TransactionHistoryPageType
import atws.shared.transactionhistory.TransactionHistoryUtils
import atws.shared.util.BaseUIUtil
import atws.ui.manageitems.ManageItemsActivity
import atws.util.UiUtil

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout

import jaltavio.LiveOrderRow
import jaltavio.JaltaVioAdapter
import jaltavio.OrdersTableRow

import orders.OrdersStatusFilter

import utils.Defaults
import utils.TwsLocalBroadcastObserver

import orders.view.JaltaVioSubscription

import app.logging.StringUtils
import app.nav.AppFacade
import app.contract.selection.ContractSelectedParcelable
import resources.StringResources

/**
 * Id that createDialog recognizes to build the sort dialog; the sort dialog's dismiss listener and
 * the filled/cancelled switches remove the dialog under this id.
 */
private const val DIALOG_SORT: Int = 205

/**
 * Orders page of the portfolio with local search and sorting.
 */
class PortfolioOrdersFragment : OrdersFragment(), 
    PortfolioOrdersSortDialog.SortDialogListener,
    PortfolioOrdersAdapter.OrdersFilterListener 
{
    // View references filled by findViews; each stays null if the layout lacks its id, so every
    // use goes through a safe call.
    private var listContainer: ViewGroup? = null
    private var filterField: EditText? = null
    private var filterSortPanel: ViewGroup? = null
    private var filterLayout: TextInputLayout? = null
    private var filterIcon: ImageView? = null
    private var sortPill: ViewGroup? = null
    private var sortText: TextView? = null
    private var placeholderView: View? = null
    // Found in the parent container's layout, not this fragment's, and set only when the parent is
    // PortfolioContainerFragment.
    private var appBarLayout: AppBarLayout? = null
    private var progressBar: ProgressBar? = null
    // Footer pill, created only in portfolio mode; applyState shows it once orders have been
    // received.
    private var allTransactionsPill: TextView? = null
    private var noOrdersAllTransactionsView: LinearLayout? = null

    // Drops the activity's cached dialog for that id, then asks the subscription to flip the
    // cancelled-orders setting.
    override fun onCancelledOrdersChanged() {
        activity?.removeDialog(82)
        ordersSubscription.toggleCancelledOrders()
    }

    // Gives an empty string, never null, while the field is missing or its text is null.
    override fun getSearchText(): String = filterField?.text?.toString().orEmpty()

    override fun shouldShowMenu(): Boolean = true

    fun addCancelledOrdersConfig(rc: MutableList<PageConfigContext>) {
        // Switch starts from the persisted setting; with no settings object it defaults to
        // showing.
        val needShow = UserPersistentStorage.getPersistentSettings()?.isShowCancelledOrders() ?: true
        // The lambda runs on each toggle: it removes the sort dialog and flips the setting in the
        // subscription; "ShowCancelledOrders" is the item key.
        val cfg = PageConfigContext(
            StringResources.getString(R.string.SHOW_CANCELLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                activity?.removeDialog(DIALOG_SORT)
                ordersSubscription.toggleCancelledOrders()
            },
            needShow,
            "ShowCancelledOrders"
        )
        rc.add(cfg)
    }

    fun addFilledOrdersConfig(rc: MutableList<PageConfigContext>) {
        // Same pattern as the cancelled-orders switch, defaulting to showing filled orders when no
        // settings exist.
        val needShow = UserPersistentStorage.getPersistentSettings()?.isShowFilledOrders() ?: true
        val cfg = PageConfigContext(
            StringResources.getString(R.string.SHOW_FILLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                activity?.removeDialog(DIALOG_SORT)
                ordersSubscription.toggleFilledOrders()
            },
            needShow,
            "ShowFilledOrders"
        )
        rc.add(cfg)
    }

    override fun createContentView(i: LayoutInflater, p: ViewGroup?, s: Bundle?): View {
        // Inflated with a null root, so the root's layout_* attributes are not applied against a
        // container.
        return i.inflate(R.layout.portfolio_orders_fragment, null)
    }

    // Does nothing when the fragment has no view yet.
    private fun findViews() {
        view?.let { v ->
            listContainer = v.findViewById(R.id.list_container)
            filterField = v.findViewById(R.id.etFilter)
            filterSortPanel = v.findViewById(R.id.filterSortPanel)
            filterIcon = v.findViewById(R.id.ivFilter)
            filterLayout = v.findViewById(R.id.tilFilter)
            sortPill = v.findViewById(R.id.sortPill)
            sortText = v.findViewById(R.id.tvSortText)
            placeholderView = v.findViewById(R.id.placeholder)
            progressBar = v.findViewById(R.id.progressBar)
            noOrdersAllTransactionsView = v.findViewById(R.id.noOrdersAllTransactions)
            
            val parent = parentFragment
            if (parent is PortfolioContainerFragment) {
                appBarLayout = parent.findViewById(R.id.appBarLayout) as AppBarLayout?
            }
        }
    }

    override fun onFilledOrdersChanged() {
        activity?.removeDialog(82)
        ordersSubscription.toggleFilledOrders()
    }

    // Narrows the model's subscription to a specific status filter before the adapter exists; the
    // cast throws if that subscription is another type.
    override fun createAdapter(model: OrdersTableRow): JaltaVioAdapter {
        (model.getSubscription() as app.base3.JaltaVioSubscription).setStatusFilter(OrdersStatusFilter.buildSpecificFilter())
        return PortfolioOrdersAdapter(this, model, this)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioOrdersSubscription {
        // extraData is ignored; only the key is used.
        return PortfolioOrdersSubscription(key)
    }

    // After a refresh the keyboard is closed and the filter loses focus so typing does not
    // continue into the new list.
    override fun onRefreshed() {
        super.onRefreshed()
        BaseUIUtil.hideKeyboard(activity)
        filterField?.clearFocus()
    }

    // Open orders only: non-LiveOrderRow items and completed rows are dropped, and a null item
    // list gives an empty result. Drives the placeholder, the filter panel and the history page
    // choice.
    private fun getPortfolioOrders(): List<LiveOrderRow> {
        return ordersSubscription.getTableModel().items.orEmpty().filterIsInstance<LiveOrderRow>().filter { !it.isCompleted }
    }

    // createSubscription returns this type; any other subscription would make the cast throw.
    private val ordersSubscription: PortfolioOrdersSubscription
        get() = subscription as PortfolioOrdersSubscription

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Re-emitting the sort event makes applyState re-read the sort type from ConfigStorage on
        // every resume.
        ordersSubscription.emitUpdateSort()
        ordersSubscription.refreshOrderStatusFilter()
    }

    // Applies the current view state at once, without waiting for the flow.
    fun refreshFilterState() {
        applyState(getFilterState())
    }

    private fun getFilterState(): PortfolioOrdersViewState {
        return ordersSubscription.getViewState()
    }

    override fun onViewReady(v: View, s: Bundle?) {
        super.onViewReady(v, s)
        findViews()

        // Collection starts when the view lifecycle reaches STARTED and is cancelled below it;
        // applyState does not suspend, so each call runs to completion.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ordersSubscription.viewStateFlow.collectLatest { applyState(it) }
            }
        }

        // Tapping the sort pill closes the keyboard, drops focus and shows the sort dialog; a
        // missing activity is only logged.
        sortPill?.setOnClickListener {
            val act = this.activity
            if ( act == null ) log.err("FragmentActivity was null inside $subscriptionName")
            BaseUIUtil.hideKeyboard( act )
            filterField?.clearFocus()
            showDialogById(DIALOG_SORT)
        }

        // Initial label from the stored sort type, before any state arrives.
        sortText?.text = ConfigStorage.instance.getPortfolioOrdersSortType().displayName()

        // Tied to the view lifecycle, this reacts to the "atws.SCROLL_UP_ACTION" local broadcast
        // by scrolling the list.
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("atws.SCROLL_UP_ACTION")) { _, _ ->
            listView?.smoothScrollToPosition(-10)
        })

        val parent = parentFragment
        if (parent is PortfolioContainerFragment) {
            // Footer added only in portfolio mode; its pill opens history on the default ORDERS
            // page.
            val footer = layoutInflater.inflate(R.layout.portfolio_orders_all_transactions_pill, null)
            val background = footer.findViewById<LinearLayout>(R.id.background)
            allTransactionsPill = footer.findViewById(R.id.portfolio_orders_all_transactions_pill)
            allTransactionsPill?.apply {
                setOnClickListener { openTransactionHistory() }
            }
            listView?.addFooterView(footer)
            background.isEnabled = false

            noOrdersAllTransactionsView?.apply {
                findViewById<TextView>(R.id.portfolio_orders_all_transactions_pill)?.also { tv ->
                    tv.visibility = View.VISIBLE
                    // The empty-state pill picks the page at click time: with no open orders, e.g.
                    // all rows completed, it opens TRADES; otherwise ORDERS.
                    tv.setOnClickListener { openTransactionHistory(if (getPortfolioOrders().isEmpty()) TransactionHistoryPageType.TRADES else TransactionHistoryPageType.ORDERS) }
                }
            }
        }

        filterLayout?.apply {
            // Clearing the text fires afterTextChanged, which refreshes the adapter, before local
            // search mode is turned off.
            setEndIconOnClickListener {
                filterField?.setText("")
                ordersSubscription.setLocalSearchMode(false)
            }
            // The start icon only closes the keyboard; local search mode stays on.
            setStartIconOnClickListener {
                val act = this@PortfolioOrdersFragment.activity
                if ( act == null ) log.err("FragmentActivity was null inside $subscriptionName")
                BaseUIUtil.hideKeyboard( act )
                filterField?.clearFocus()
            }
        }

        filterField?.apply {
            // Only the keyboard's search action is consumed by returning true; other actions fall
            // through to default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val act = this@PortfolioOrdersFragment.activity
                    if ( act == null ) log.err("FragmentActivity was null inside $subscriptionName")
                    BaseUIUtil.hideKeyboard( act )
                    clearFocus()
                    true
                } else false
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Refreshes the adapter's rows, then emits the filter event; the list scrolls only
                // when the adapter reports the rows changed.
                override fun afterTextChanged(s: Editable?) {
                    val changed = tableAdapter.refreshAndNotify()
                    ordersSubscription.emitFilterTextChanged()
                    if (changed) {
                        listView?.smoothScrollToPosition(-10)
                    }
                }
            })
        }
        // Entering search mode lets applyState collapse the app bar, focus the field and show the
        // keyboard.
        filterIcon?.setOnClickListener {
            ordersSubscription.setLocalSearchMode(true)
        }
    
        // Pre-fill the filter with the symbol passed in the arguments
        if (s == null) {
            // Prefill runs only on first creation: the symbol argument, else the underlying of the
            // passed contract's quote item; with neither, nothing is set.
            var symbol = arguments?.getString("atws.activity.symbol")
            if (StringUtils.isEmpty(symbol)) {
                symbol = arguments?.getParcelable<ContractSelectedParcelable>("atws.contractdetails.data")
                    ?.quoteItem?.getUnderlying()
            }
            if (symbol != null) {
                ordersSubscription.setLocalSearchMode(true)
                filterField?.setText(symbol)
                ordersSubscription.emitFilterTextChanged()
            }
        }
    }

    // Order: history action, cancel-all, then a separator and portfolio-only items, another
    // separator, then the filled and cancelled switches. Example: not in portfolio mode with
    // history hidden gives only the two switches.
    override fun getMenuItems(): MutableList<PageConfigContext> {
        val rc = mutableListOf<PageConfigContext>()
        val isPortfolioMode = this.parentFragment is PortfolioContainerFragment
        if (isPortfolioMode) {
            rc.add(PageConfigContext(
                R.string.ALL_ORDERS_TRADES,
                PageConfigContext.PageConfigType.ACTION,
                { openTransactionHistory() },
                null,
                "TransactionHistory",
                R.drawable.ic_transactions
            ))
        }
        if (!TransactionHistoryUtils.isHidden(arguments)) {
            addCancelAllAction(rc)
        }
        if (isPortfolioMode) {
            rc.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                setFullWidth(true)
                setFirstInGroup(true)
            })
            // Compared with true so a null visibility counts as hidden.
            if (PortfolioTotalsManager.isVisible() == true) {
                rc.add(PageConfigContext(
                    R.string.RIBBON_MANAGE_METRICS,
                    PageConfigContext.PageConfigType.ACTION,
                    {
                        // Uses the top activity; onMenuShown is called only when one exists.
                        AppFacade.getTopActivity()?.let {
                            ManageItemsActivity.start(it, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true)
                            onMenuShown()
                        }
                    },
                    null,
                    "ManageMetrics",
                    R.drawable.ic_settings
                ))
            }

            rc.add(PageConfigContext(
                R.string.MANAGE_TABS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    val act = this.activity
                    if ( act == null ) log.err("FragmentActivity was null inside $subscriptionName")
                    act?.let { startActivity(PortfolioPagesEditActivity.createIntent(it)) }
                },
                null,
                "ManageTabs",
                R.drawable.ic_manage_tabs
            ))

            // The activity is supplied lazily through the lambda.
            UiUtil.addPrivacyModeItem({ getBaseActivity() }, rc, log)
        }
        // This separator appears whenever anything sits above the two switches.
        if (isPortfolioMode || !TransactionHistoryUtils.isHidden(arguments)) {
            rc.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                setFullWidth(true)
            })
        }
        addFilledOrdersConfig(rc)
        addCancelledOrdersConfig(rc)
        return rc
    }

    // Pages other than ORDERS and TRADES are ignored. requireContext throws if the fragment is
    // detached.
    private fun openTransactionHistory(page: TransactionHistoryPageType = TransactionHistoryPageType.ORDERS) {
        if (page != TransactionHistoryPageType.ORDERS && page != TransactionHistoryPageType.TRADES) return
        val intent = TransactionHistoryIntentBuilder(page)
            .setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
            .setOpenInRootContainer(false)
            .setTransparent(false)
            .build(requireContext())

        val user = UserPersistentStorage.getPersistentSettings()
        val act = this.activity
        // Inside a root container only when the activity supports it and the user setting asks for
        // it; then only the intent's extras are passed to the alert-intents activity class.
        if (act is IRootContainer && user?.isOpenInRootContainer == true) {
            act.openScreen(AppFacade.getAlertIntents().getActivityClass(), intent.extras)
        } else {
            startActivity(intent)
        }
    }

    // Handles one-shot events first, then recomputes visibility from the order list and the
    // adapter's visible rows.
    private fun applyState(state: PortfolioOrdersViewState) {
        state.localSearchModeSetEvent?.let { event ->
            appBarLayout?.setExpanded(!state.localSearchMode, true)
            if (state.localSearchMode) {
                filterField?.requestFocus()
                BaseUIUtil.showSoftKeyboard(filterField)
            } else {
                if (tableAdapter.rows != null) {
                    // When leaving search, the list scrolls if rows2 is null or its size differs
                    // from rows.
                    if (tableAdapter.rows2 == null || (tableAdapter.rows?.size != tableAdapter.rows2.size)) {
                        listView?.smoothScrollToPosition(-10)
                    }
                }

                val act = this.activity
                if ( act == null ) log.err("FragmentActivity was null inside $subscriptionName")
                BaseUIUtil.hideKeyboard( act )
                filterField?.clearFocus()
            }
            // Clearing the event keeps a re-delivered state from repeating the focus or keyboard
            // change.
            ordersSubscription.clearLocalSearchModeSetEvent()
        }
        // These two events are only cleared here; no UI work is done for them.
        state.extraListenerEmitEvent?.let {
            ordersSubscription.clearExtraListenerEvent()
        }

        state.filterTextChangedEvent?.let {
            ordersSubscription.clearFilterTextChangedEvent()
        }

        state.updateSortEvent?.let {
            // With an adapter of another type, handling of this state stops here.
            val adapter = tableAdapter as? PortfolioOrdersAdapter ?: return
            val newSort = ConfigStorage.instance.getPortfolioOrdersSortType()
            // setSortType reports whether the sort changed; only then the label updates and the
            // list returns to the top.
            if (adapter.setSortType(newSort)) {
                sortText?.text = newSort.displayName()
                listView?.smoothScrollToPosition(0)
            }
            ordersSubscription.clearUpdateSortEvent()
            // Returning here leaves visibility untouched for a sort-only update.
            return
        }

        val adapter = tableAdapter
        adapter?.refreshAndNotify()

        val allOrders = getPortfolioOrders()
        // Needs open orders and at least one visible, filtered row that is not completed. Example:
        // three open orders but filter text matching none gives false. Every visible row is cast
        // to LiveOrderRow.
        val hasOpenOrdersAndTrades = allOrders.isNotEmpty() && tableAdapter.visibleRows.any { !(it as LiveOrderRow).isCompleted }

        // Placeholder only after orders arrive; before that the progress bar shows and the history
        // pill stays hidden.
        val isStateEmptyToShowPlaceholder = state.ordersReceived && !hasOpenOrdersAndTrades
        // With no open orders at all the filter and sort panel is hidden.
        val isSubscriptionInactive = allOrders.isEmpty()

        listContainer?.visibility = if (isStateEmptyToShowPlaceholder) View.GONE else View.VISIBLE
        placeholderView?.visibility = if (isStateEmptyToShowPlaceholder) View.VISIBLE else View.GONE
        filterSortPanel?.visibility = if (!isSubscriptionInactive) View.VISIBLE else View.GONE
        progressBar?.visibility = if (!state.ordersReceived) View.VISIBLE else View.GONE
        allTransactionsPill?.visibility = if (state.ordersReceived) View.VISIBLE else View.GONE

        // Input visible only in search mode, icon only outside it; both are hidden when
        // TransactionHistoryUtils.isHidden(arguments) is true.
        filterLayout?.visibility = if (shouldShowFilterInput()) View.VISIBLE else View.GONE
        filterIcon?.visibility = if (shouldShowSortPill()) View.VISIBLE else View.GONE
    }

    private fun shouldShowFilterInput(): Boolean {
        return getFilterState().localSearchMode && !TransactionHistoryUtils.isHidden(arguments)
    }

    private fun shouldShowSortPill(): Boolean {
        return !getFilterState().localSearchMode && !TransactionHistoryUtils.isHidden(arguments)
    }

    /**
     * For completed orders, opens the unlimited trades screen unless both trades flags are set;
     * every other click is handled by the base fragment.
     *
     * @param view - clicked row view.
     * @param row -  order associated with the row.
     */
    override fun onOrderItemClick(view: View?, row: LiveOrderRow?) {
        // A null view or row makes the click a no-op.
        if (view != null && row != null) {
            if (OrderStatus.isCompleted(row.status)) {
                val defaults = Defaults.DEFAULT
                if (!defaults.isTradesActivityEnabled() || !defaults.isUnlimitedTradesVisible()) {
                    // A missing context or order ends the click without falling back to the base
                    // handler.
                    val ctx = context ?: return
                    val order = row.order ?: return
                    // The row's orderId is widened to Long for the intent.
                    val intent = UnlimitedTradesActivity.newIntent(ctx, order.symbol, order.customer, order.trigger, row.orderId.toLong())
                    val myActivity = activity
                    if ( myActivity == null ) log.err("FragmentActivity was null inside $subscriptionName")
                    myActivity?.startActivity(intent)
                    return
                }
            }
            super.onOrderItemClick(view, row)
        }
    }

    // Switches the model's subscription to ALL; it re-subscribes only when temporary is true, and
    // does nothing when the subscription is another type.
    override fun updateStatusFilter(temporary: Boolean) {
        val model = (subscription as JaltaVioSubscription).getTableModel().getSubscription() as? app.base3.JaltaVioSubscription
        model?.let {
            it.setStatusFilter(OrdersStatusFilter.ALL)
            if (temporary) {
                it.subscribe()
            }
        }
    }

    // The fragment is the sort dialog's listener; dismissal emits the sort event and removes the
    // dialog so the next show builds a new one. Other ids go to the base class.
    override fun createDialog(id: Int, a: Bundle?, activity: Activity): Dialog? {
        if (id == DIALOG_SORT) {
            val d = PortfolioOrdersSortDialog(this, activity, true)
            d.setOnDismissListener { ordersSubscription.emitUpdateSort() ; activity.removeDialog(DIALOG_SORT) }
            return d
        }
        return super.createDialog(id, a, activity)
    }

    // True exactly while local search mode is on.
    override val isFilterActive: Boolean
        get() = getFilterState().localSearchMode
}
