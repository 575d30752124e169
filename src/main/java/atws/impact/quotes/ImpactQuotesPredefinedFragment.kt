/*
 * Shows a predefined quotes page as a table, with company logos, and loads more rows as the user
 * scrolls. A QuotesLogoController supplies the data source, handles the logo subscription from
 * attach to detach, and dispatches row clicks. Extra rows come from a QuotesLoader that the host
 * sets. When the last row scrolls into view, a one-shot RecordsCallback turns the loaded records
 * into quote items and appends them. Row selection either reports the contract to an
 * IQueryContractActivity host or falls back to the base handling. A local-broadcast receiver
 * redraws the table when it gets watchlist change messages.
 */
package atws.impact.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.logos.CompanyLogoManager
import atws.shared.ui.table.FixedColumnTableLayoutManager
import control.AppType
import control.Control
import control.Record
import app.model.ColumnItem
import app.quote.QuotePersistentItem
import app.quotes2.QuotePage
import app.quotes2.QuotesTableRow
import quotes.QuotesAdapter
import app.quotes.QuotesDataSource
import app.quotes.QuotesLogoController
import resources.AndroidResources
import app.contract.selection.ContractSelectedParcelable

class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<QuotesDataSource>() {
    /**
     * Built when the fragment is constructed, so it is ready in onAttachGuarded2. The same
     * instance also supplies the data source and routes row clicks.
     */
    private val controller: QuotesLogoController = QuotesLogoController(this)

    /**
     * Ignores plain messages. On a changed message it runs the base handling and then redraws
     * every row, so the table shows the change.
     */
    private val m_broadcastReceiver: ImpactQuotesUtils.AddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            override fun handleMessage(text: String) {}

            override fun onChangedMessage(message: String) {
                super.onChangedMessage(message)
                adapter?.notifyDataSetChanged()
            }
        }


    override fun shouldSubscribeOnResume(): Boolean = false

    /**
     * Logos are subscribed before the base attach runs and unsubscribed in onDetach, so the two
     * calls bracket the attached period.
     */
    override fun onAttachGuarded2(context: Context?) {
        controller.subscribeLogos()
        super.onAttachGuarded2(context)
    }

    /**
     * Ignores the key and extra data, because the data source always comes from the controller.
     */
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any): QuotesDataSource {
        return controller.getOrCreateFragment()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState)
    }

    /**
     * Unregisters from the same activity's LocalBroadcastManager used in onViewReady, before the
     * base clears the view.
     */
    override fun clearRootView() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.clearRootView()
    }

    /**
     * Uses the "atws.layout_id" argument if present. Otherwise GlobalTrader builds get
     * GLOBAL_SEARCH_CONTRACTS_RECENT and other builds get IMPACT_SEARCH_CONTRACTS_RECENT.
     * getSubscriptionKey also uses this name.
     */
    override fun getQuotesPageName(): String {
        return requireArguments().getString(
            "atws.layout_id",
            if (AppType.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
        )
    }

    /**
     * The controller decides how the click is handled and may call onListItemClickInt, which
     * reaches the base row-click handling that this override otherwise hides.
     */
    override fun onRowClicked(position: Int, adapter: RecyclerView.Adapter<*>) {
        controller.invokeForRow(position, adapter, ::onListItemClickInt)
    }

    override fun setupEditButton() {}

    override fun buildRequest(page: QuotePage, reload: Boolean): QuotesAdapter {
        // contracts handed over (a scan's matches, a list) fill the page, as on the classic predefined list
        if (arguments?.containsKey(QuotesDataSource.CONTRACTS_KEY) == true) subscription?.initFromArguments(arguments)
        // Read once here for getRowPadding. If the key is absent the value is null, which matches
        // neither options layout, so the base padding applies.
        val layoutId = requireArguments().getString("atws.layout_id")
        return object : QuotesAdapter(
            this, page, reload, dataSource, quotesSubscription,
            R.layout.predefined_quote_row, R.layout.predefined_quote_row_fake,
            R.layout.impact_table_header_row,
            arguments?.getString("atws.layout_id")
        ) {

            override fun getRowViewType(m: ColumnItem?): Int = getRowViewType(m as QuotesTableRow?)

            // Every row, including those passed through the ColumnItem overload, uses view type 3.
            override fun getRowViewType(m: QuotesTableRow?): Int {
                return 3
            }

            override fun getRowPadding(): Int {
                // Only IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS and MOST_ACTIVE_OPTIONS pages use
                // impact_m as padding. For example, MOST_ACTIVE_OPTIONS skips the base padding.
                return if (layoutId != "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS" && layoutId != "MOST_ACTIVE_OPTIONS") {
                    super.getRowPadding()
                } else AndroidResources.getDimension(R.dimen.impact_m)
            }

            // The footer is added only when the auth store's portfolioSettings flag is true.
            override fun addFooter() {
                if (Control.getInstance().authStore.portfolioSettings) {
                    super.addFooter()
                }
            }
        }
    }

    override fun onDetach() {
        controller.unsubscribeLogos()
        super.onDetach()
    }

    override fun isNestedSubscription(): Boolean = false

    override fun getLayoutId12(): Int = R.layout.impact_quotes_predefined

    // Requests more records once the last row has scrolled into view
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only a FixedColumnTableLayoutManager can report the last visible row, so any other
            // layout manager ends the handler here.
            val layoutManager = recyclerView.layoutManager as? FixedColumnTableLayoutManager ?: return
            val lastVisibleRow = layoutManager.lastVisibleRow
            val data = adapter
            // Continues only when the final row is visible. With 20 rows, lastVisibleRow 19 gives
            // 19 + 1 == 20. A null adapter or a null row list also stops here.
            if (data == null || lastVisibleRow + 1 != data.allRows?.size) {
                return
            }
            // A non-null recordsCallback marks a load in progress, so more scroll events at the
            // bottom don't start a second request. The host activity must also implement
            // IQueryContractActivity.
            if ((recordsCallback == null) && (activity is IQueryContractActivity)) {
                recordsCallback = object : RecordsCallback {
                    override fun onRecordsLoaded(recordList: List<Record?>) {
                        // Each record, including a null one, becomes a QuotePersistentItem keyed
                        // by its contract key and filled from the record. Small logo marks are
                        // requested only while the controller shows logos.
                        val data = ArrayList<QuotePersistentItem>()
                        for (r in recordList) {
                            val item = QuotePersistentItem(r?.contractKey())
                            item.updateFrom(r)
                            if (controller.showLogos) {
                                CompanyLogoManager.getInstance().requestLogo(r, CompanyLogoManager.CompanyLogoType.MARK_SMALL)
                            }
                            data.add(item)
                        }
                        adapter?.addAllRows(data)
                        // Clearing the callback after appending lets the next scroll to the new
                        // bottom request more rows.
                        recordsCallback = null
                    }
                }
                // The industry code may be null. The loader gets the callback created just above.
                quotesLoader?.loadPredefinedQuotes(arguments?.getString("impact.search.industry_code"), recordsCallback!!)
            }
        }
    }

    override fun createScrollListener(): RecyclerView.OnScrollListener = scrollListener


    /**
     * Adding the page name gives each predefined page its own key, for example the class name
     * followed by IMPACT_SEARCH_CONTRACTS_RECENT.
     */
    override fun getSubscriptionKey(className: String, subscriptionSource: SubscriptionKey?, hash: Int): SubscriptionKey =
        super.getSubscriptionKey(className + getQuotesPageName(), subscriptionSource, hash)

    override fun getSubscriptionName(): String {
        return "ImpactQuotesPredefinedFragment"
    }

    /**
     * Registered after the base view setup. It is unregistered again in clearRootView.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Stays null until a host calls setQuotesLoader. While it is null, paged loading and
     * reloadQuotes do nothing.
     */
    private var quotesLoader: QuotesLoader? = null
    /**
     * Non-null only while a paged load is waiting for its records.
     */
    private var recordsCallback: RecordsCallback? = null

    fun setQuotesLoader(loader: QuotesLoader?) {
        quotesLoader = loader
    }

    fun reloadQuotes() {
        quotesLoader?.reloadQuotes()
    }

    interface RecordsCallback {
        fun onRecordsLoaded(recordList: List<Record?>)
    }

    override fun openContractDetails(adapter: QuotesAdapter?, row: QuotesTableRow?, isPlusPressed: Boolean, header: String?) {
        super.openContractDetails(adapter, row, isPlusPressed, header)
        controller.finishIfNotKept()
    }

    /**
     * Implementations must also handle onRecordSelected, inherited from RecordSelectionListener.
     */
    interface QuotesLoader : RecordSelectionListener {
        fun loadPredefinedQuotes(industryCode: String?, callback: RecordsCallback)
        fun reloadQuotes()
    }

    interface RecordSelectionListener {
        fun onRecordSelected(record: Record)
    }

    interface IQueryContractActivity {
        fun onQueryContractSelected(parcelable: ContractSelectedParcelable)
    }

    override fun onRowSelected(row: QuotesTableRow?, adapter: QuotesAdapter?, rowIndex: Int) {
        // When atws.selectcontract.redirect is true, the selection goes to the host activity
        // instead of the base handling. A host that isn't an IQueryContractActivity makes this a
        // no-op, and a null row is only logged.
        if (requireArguments().getBoolean("atws.selectcontract.redirect", false)) {
            val act = activity as? IQueryContractActivity? ?: return
            if (row != null) {
                // Sends the row position and the record's selection data, which is null when the
                // row has no record.
                act.onQueryContractSelected(ContractSelectedParcelable(row.position, row.record?.selectionData()))
            } else {
                logger().i("contractRowClicked:: row is null")
            }
        } else {
            super.onRowSelected(row, adapter, rowIndex)
        }
    }

    /**
     * Lets the controller reach the base onRowClicked without going through this class's override.
     */
    private fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onRowClicked(position, adapter)
    }

}
