/*
 * Shows a predefined quotes page in a compact table, picked by the atws.layout_id argument, which
 * defaults to RECENT_CONTRACTS. The QuotesLogoController presenter supplies the data source,
 * subscribes logos from attach until detach, and wraps row clicks. A selected row goes to the
 * optional QuotesLoader listener when one is set, and otherwise to the base fragment. Subscribing
 * on resume, refresh, scroll, header and watchlist-library hooks are switched off.
 */
package atws.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr

import quotes.QuotesAdapter
import app.quotes.QuotesDataSource
import app.quotes.QuotesLogoController
import app.quotes2.QuotePage
import app.quotes2.QuotesTableRow
import app.model.ColumnItem

import control.Control
import control.Record

import utils.CommonUtils2

internal open class QuotesPredefinedFragment : SimpleQuotesFragment<QuotesDataSource>() {

    /**
     * When non-null, this receives selected records in place of the default handling, and
     * notifyListenerDetached asks it to reload its quotes.
     */
    private var clickListener: ImpactQuotesPredefinedFragment.QuotesLoader? = null

    final val presenter = QuotesLogoController(this)

    final fun setClickListener(listener: ImpactQuotesPredefinedFragment.QuotesLoader?) {
        clickListener = listener
    }

    fun notifyListenerDetached() {
        clickListener?.reloadQuotes()
    }

    override fun shouldSubscribeOnResume(): Boolean =
        false

    override fun getSubscriptionName(): String =
        "QuotesPredefinedFragment"

    override fun onRefreshHook() = Unit

    override fun createScrollListener(): Nothing? =
        null

    override fun onAttachGuarded2(context: Context?) {
        // Logos are subscribed before the base attach work and unsubscribed in onDetach, so the
        // subscription covers the attached lifetime.
        presenter.subscribeLogos()
        super.onAttachGuarded2(context)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.quotes_predefined, container, false)
    }

    override fun getQuotesPageName(): String {
        return requireArguments().getString("atws.layout_id", "RECENT_CONTRACTS")
    }

    override fun getTitle(): String =
        ""

    override fun onRowClicked(pos: Int, adapter: RecyclerView.Adapter<*>) {
        // The presenter decides whether the default click path runs; that path is passed in as a
        // reference to onListItemClickInt.
        presenter.invokeForRow(pos, adapter, ::onListItemClickInt)
    }

    // Default row click handling, handed to the presenter as a callback
    private fun onListItemClickInt(pos: Int, adapter: RecyclerView.Adapter<*>) {
        super.onRowClicked(pos, adapter)
    }

    override fun onRowSelected(row: QuotesTableRow, adapter: QuotesAdapter?, pos: Int) {
        val record: Record? = row.record
        // A row without a record has nothing to open, so the click is logged and dropped.
        if (record == null) {
            CommonUtils2.logError("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.")
            return
        }
        if (clickListener != null) {
            clickListener?.onRecordSelected(record)
        } else {
            super.onRowSelected(row, adapter, pos)
        }
    }

    /**
     * The data source comes from the presenter, not from the key or the extra data.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): QuotesDataSource {
        return presenter.getOrCreateFragment()
    }

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) = Unit
    override fun onHeaderReady() = Unit
    override fun isNestedSubscription(): Boolean = false

    override fun onDetach() {
        presenter.unsubscribeLogos()
        super.onDetach()
    }

    override fun buildRequest(page: QuotePage, sortable: Boolean): QuotesAdapter {
        // When a subscription exists, it is loaded from the arguments before the adapter is built
        // on it.
        subscription?.initFromArguments(arguments)
        return object : QuotesAdapter(this, page, sortable, dataSource, quotesSubscription,
            R.layout.predefined_quote_row,
            R.layout.predefined_quote_row_fake,
            R.layout.table_header_row,
            arguments?.getString("atws.layout_id")) {

            override fun addFooter() {
                // The footer needs portfolio settings on and either no arguments or a true gfis
                // flag; for example, arguments present with the flag missing read as false, so no
                // footer is added.
                if (Control.getInstance().authStore.portfolioSettings) {
                    val args = this@QuotesPredefinedFragment.arguments
                    if (args == null || args.getBoolean("atws.gfis_data_in_use")) {
                        super.addFooter()
                    }
                }
            }

            override fun hasLeadingRow(): Boolean {
                // A leading header row appears only when this argument is explicitly true; missing
                // arguments or a missing key give false.
                return this@QuotesPredefinedFragment.arguments?.getBoolean("atws.quoes.showHeader", false) ?: false
            }

            override fun getRowViewType(row: ColumnItem?): Int {
                return rowViewType(row as QuotesTableRow?)
            }

            // Every row uses the same view type
            override fun rowViewType(row: QuotesTableRow?): Int {
                return 3
            }
        }
    }

    override fun openContractDetails(adapter: QuotesAdapter?, row: QuotesTableRow?, canTrade: Boolean, sectionName: String?) {
        super.openContractDetails(adapter, row, canTrade, sectionName)
        // The presenter step runs only after the base has opened the contract details.
        presenter.finishIfNotKept()
    }
}
