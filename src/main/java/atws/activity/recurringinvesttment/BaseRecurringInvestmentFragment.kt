/*
 * Provides the shared base for recurring-investment list screens, leaving the row layout, the
 * column layout and the fixed-first-column choice to subclasses. onViewReady creates the
 * subscription, then the adapter, binds the views, restores the scroll position, and wires item
 * clicks, the learn-more link and the scroll-up broadcast. On every resume it reloads rows, asks
 * RecurringInvestmentManager to refresh, and applies or clears a contract filter taken from the
 * arguments. refreshAsync and updateRecordAsync post their work to the UI thread, while
 * setEmptyState switches between the list and the empty view.
 */
package atws.activity.recurringinvesttment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.RowLayout
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScrollPosition
import app.base3.UpperCaseKey
import control.AppType
import control.Record
import app.layout.ConidExKey
import app.layout.RecurringInvestmentAdapter
import app.layout.RecurringInvestmentRow
import app.logging.StringUtils
import app.contract.selection.ContractSelectedParcelable
import app.sso.SsoAuthenticator
import utils.TwsLocalBroadcastObserver

abstract class BaseRecurringInvestmentFragment : BaseFragment<RecurringInvestmentSubscription>() {
    /**
     * This stays null until onViewReady, so the posted updates use a safe call and do nothing
     * before then.
     */
    private var adapter: RecurringInvestmentAdapter? = null
    /**
     * These lateinit views are set only in onViewReady; saveState, restoreViewPort, setEmptyState
     * and updateProgressBar throw if they run before that.
     */
    private lateinit var viewPortRestoreLogic: ScrollPosition
    private lateinit var recurringInvestmentList: ListView
    private lateinit var emptyListLinearLayout: View
    private lateinit var progressBar: ProgressBar

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.recurring_investment_fragment, null)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // The restore is posted to run after the list's next layout pass, using the position saved
        // into the arguments.
        recurringInvestmentList.post { restoreViewPort() }
        adapter?.reloadRows()

        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext())
        updateProgressBar()

        // The explicit conid string in the arguments comes first; if it is missing or empty, the
        // conIdEx of the selected contract's quote item is used instead.
        var conidOrEmpty = arguments?.getString("atws.activity.conidExchange")
        if (StringUtils.isEmpty(conidOrEmpty)) {
            conidOrEmpty =
                arguments?.getParcelable<ContractSelectedParcelable>("atws.contractdetails.data")?.quoteItemOrNull?.conIdEx?.toString()
        }

        when {
            // A known conid filters to that contract without forcing a refresh; without one, a
            // leftover ConidExKey filter is cleared to null, and any other filter is kept.
            StringUtils.isNotEmpty(conidOrEmpty) -> (subscription as RecurringInvestmentSubscription).onFilterSelected(
                ConidExKey(conidOrEmpty!!),
                false
            )
            (getCurrentSelection() is ConidExKey) -> (subscription as RecurringInvestmentSubscription).onFilterSelected(null, false)
        }
    }

    override fun saveState(outState: Bundle) {
        viewPortRestoreLogic.saveViewportToBundle(outState)
        // Saving into the arguments as well lets restoreViewPort on resume bring back the position
        // even when no saved-state bundle is delivered.
        viewPortRestoreLogic.saveViewportToBundle(arguments)
        super.saveState(outState)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // The subscription must exist before createLayout runs, because a subclass's createLayout
        // may cast and use it.
        getOrCreateSubscription()
        adapter = RecurringInvestmentAdapter(
            this,
            rowLayoutResId,
            createLayout()
        ).also { adapter ->
            recurringInvestmentList = view.findViewById(R.id.transactions_list)
            emptyListLinearLayout = view.findViewById(R.id.empty_list_linearlayout)
            progressBar = view.findViewById(R.id.list_progressbar)
            viewPortRestoreLogic = ScrollPosition(recurringInvestmentList).apply {
                restoreViewport(savedInstanceState)
            }
            recurringInvestmentList.run {
                // Clicks on a row that is null or has no investment are ignored; otherwise the
                // investment id and customer account are passed to the manager.
                setOnItemClickListener { _, view, position, _ ->
                    (adapter.getItem(position) as RecurringInvestmentRow?)
                        ?.investment
                        ?.also { item ->
                            RecurringInvestmentManager.sendWithRecurringInvestmentId(
                                view.context,
                                item.recurringInvestmentId,
                                item.custAcctNumber
                            )
                        }
                }
            }
            // A fixed first column gets no list divider, while other layouts keep it.
            if (isFirstColumnFixed) {
                BaseUIUtil.removeListDivider(recurringInvestmentList)
            }
            BaseUIUtil.setupEmptyView(view, recurringInvestmentList, adapter)
            view.findViewById<View>(R.id.learn_more)!!.apply {
                // The learn-more link is hidden for hsbc; elsewhere it opens an SSO page using the
                // manager's request factory.
                visibility = if (AppType.hsbc()) View.GONE else View.VISIBLE
                setOnClickListener {
                    SsoAuthenticator.openSsoByType(
                        it.context,
                        RecurringInvestmentManager.getRequestFactory()
                    )
                }
            }
            // The observer is bound to the view lifecycle, so scroll-up broadcasts reach the list
            // only while its view exists.
            viewLifecycleOwner.lifecycle.addObserver(
                TwsLocalBroadcastObserver(
                    listOf("atws.SCROLL_UP_ACTION")
                ) { _, _ ->
                    recurringInvestmentList.smoothScrollToPosition(-10)
                }
            )
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): RecurringInvestmentSubscription {
        return RecurringInvestmentSubscription(key)
    }

    fun getCurrentSelection(): UpperCaseKey? {
        return (subscription as RecurringInvestmentSubscription).getSelectedFilter()
    }

    fun setCurrentSelection(currentSelection: UpperCaseKey?, forceRefresh: Boolean): Boolean {
        // This returns whatever the subscription's onFilterSelected reports for the new filter.
        return (subscription as RecurringInvestmentSubscription).onFilterSelected(currentSelection, forceRefresh)
    }

    fun refreshAsync() {
        // Posting lets callers outside the UI thread trigger a reload; a null adapter makes it a
        // no-op.
        postToUi {
            adapter?.reloadRows()
            updateProgressBar()
        }
    }

    fun setEmptyState(isEmpty: Boolean) {
        recurringInvestmentList.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyListLinearLayout.visibility = if (isEmpty) View.VISIBLE else View.GONE
        updateProgressBar()
    }

    fun updateProgressBar() {
        // The shared loading flag of the manager singleton is read, so the bar reflects any
        // refresh in progress, not only one started here.
        progressBar.visibility = if (RecurringInvestmentManager.getInstance().isLoading) View.VISIBLE else View.GONE
    }

    fun updateRecordAsync(record: Record) {
        postToUi {
            adapter?.updateRecord(record)
        }
    }

    protected fun restoreViewPort() {
        viewPortRestoreLogic.restoreViewport(arguments)
    }

    /**
     * Subclasses build the row layout here; it is called once, from onViewReady, after the
     * subscription exists.
     */
    abstract fun createLayout(): RowLayout

    abstract val isFirstColumnFixed: Boolean

    @get:LayoutRes
    abstract val rowLayoutResId: Int
}
