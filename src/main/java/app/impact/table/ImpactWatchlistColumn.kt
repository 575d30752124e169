/*
 * Defines a centered table column whose cells hold a button for putting a row's contract on a
 * watchlist. On bind, the holder hides the button when the session has no local watchlists.
 * Otherwise it acts in one of two ways. If the global trader setting is on, a click opens a bottom
 * sheet for picking several watchlists. If it is off, a click adds or removes the contract in the
 * first local watchlist, and the icon shows checked or add. The toggle state chosen during bind is
 * stored in addState and read later by the click handler. Both paths build the quote with
 * buildQuote.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.model.ColumnItem
import app.model.ContractSource
import app.nav.ActivityDialogs
import app.quote.QuotePersistentItem
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import contract.ContractSelector.QuickAddToWatchlist
import control.AllowedFeatures
import control.MarketDataEntry
import session.ActiveSession
import resources.StringResources

class ImpactWatchlistColumn(headers: String?, actualWidth: Int) : TableColumn(
    headers, actualWidth,
    Gravity.CENTER, R.id.COLUMN_2,
    StringResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
) {

    init {
        setState(R.layout.impact_add_column)
        setSortMode(R.layout.impact_table_header_cell)
    }

    /**
     * Returns the same localized title that the constructor passes as the header.
     */
    override fun getHeaderName(): String = StringResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)

    override fun createCell(rowLayout: View?): ColumnRenderer = ImpactWatchlistCellHolder(rowLayout)

    override fun applyToView(view: TextView?) {
        view?.run {
            text = displayText
            gravity = this@ImpactWatchlistColumn.getGravity()
        }
    }

    class ImpactWatchlistCellHolder(view: View?) : ColumnRenderer(view) {

        private val addButton: ImageView? = view?.findViewById(R.id.add_watchlist_button)
        /**
         * Starts as NONE and is set only in the single-watchlist branch of bindData: REMOVE when
         * the quote is already in the first watchlist, ADD otherwise. onWatchlistToggled passes it
         * on unchanged.
         */
        private var addState: QuickAddToWatchlist = QuickAddToWatchlist.NONE

        override fun bindData(data: ColumnItem?) {
            val persistentStore = ActiveSession.getPersistentStore()
            val localWatchlists = persistentStore?.localWatchlists
            // A missing store and a missing list both become an empty list, which hides the button
            // in the else branch below.
            val watchlists = if (persistentStore != null && localWatchlists != null) localWatchlists else emptyList()
            if (watchlists.isNotEmpty()) {
                addButton?.visibility = View.VISIBLE
                if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
                    addButton?.setImageResource(R.drawable.ic_watchlist_add)
                    addButton?.contentDescription = StringResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                    // The listener captures the data of this bind. In this mode the icon and
                    // description do not depend on whether the contract is already saved.
                    addButton?.setOnClickListener { onAddClicked(data) }
                } else {
                    // In this mode only the first local watchlist is checked and changed.
                    val firstWatchlistQuotes = watchlists.first().quotes()
                    val record = extractRecord(data)
                    // Clears any listener left from an earlier bind. A row without a record then
                    // shows the add icon but does nothing when clicked.
                    addButton?.setOnClickListener(null)
                    if (record != null) {
                        val optionQuote = buildQuote(record)
                        addButton?.setOnClickListener { view -> onWatchlistToggled(optionQuote, view) }
                        // The early return keeps the checked icon and the REMOVE state. Every
                        // other case, including a null record, falls through to the add icon and
                        // ADD.
                        if (ActiveSession.containsQuote(optionQuote, firstWatchlistQuotes)) {
                            addButton?.setImageResource(R.drawable.ic_select_checked)
                            addButton?.contentDescription = StringResources.getString(R.string.REMOVE_FROM_WATCHLIST)
                            addState = QuickAddToWatchlist.REMOVE
                            return
                        }
                    }
                    addButton?.setImageResource(R.drawable.ic_select_add)
                    addButton?.contentDescription = StringResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                    addState = QuickAddToWatchlist.ADD
                }
            } else {
                addButton?.visibility = View.GONE
            }
        }

        private fun onAddClicked(data: ColumnItem?) {
            // No sheet is shown unless the current activity is a FragmentActivity and the row
            // yields a record.
            val activity = ActivityDialogs.getCurrentActivity() as? FragmentActivity

            activity?.let {
                extractRecord(data)?.also { record ->
                    AddToWatchlistsBottomSheetDialogFragment.showQuotesFull(
                        listOf(buildQuote(record)),
                        it.supportFragmentManager
                    )
                }
            }
        }

        /**
         * Wraps the quote in a one-element list and passes addState, so the same call adds or
         * removes depending on the last bind.
         */
        private fun onWatchlistToggled(quote: QuotePersistentItem, view: View) {
            ImpactQuotesUtils.addContractsToWatchlist(
                ArrayList<QuotePersistentItem>(1).apply { add(quote) },
                addState,
                LocalBroadcastManager.getInstance(view.context)
            )

            // Announces the symbol to accessibility services. The wording follows addState, not
            // the result of the watchlist call.
            view.announceForAccessibility(
                StringResources.getFormattedString(
                    if (addState == QuickAddToWatchlist.ADD) {
                        R.string.X_ADDED_TO_WATCHLIST
                    } else {
                        R.string.X_REMOVED_FROM_WATCHLIST
                    },
                    quote.symbol
                )
            )
        }

        /**
         * Copies record fields into the builder. The contract's underlying is used as both
         * underlying and symbol, and the contract-detail fields become null when contractDetails
         * is null.
         */
        fun buildQuote(record: MarketDataEntry): QuotePersistentItem =
            QuotePersistentItem.QuotePersistentItemBuilder(record.sourceType)
                .setUnderlying(record.contractDetails?.underlying)
                .setCompanyName(record.contractDetails?.companyName)
                .setSecType(record.getSourceAccount())
                .setChartPeriods(record.getBaseName())
                .setSymbol(record.contractDetails?.underlying)
                .setDescriptions(
                    record.marketName, record.tradeType,
                    record.productCode, record.sourceName
                )
                .setListingExchange(record.contractDetails?.listingExchange)
                .setAvailableComboTypes(record.rawCode)
                .build()

        /**
         * Only a ContractSource whose isSelectable is false yields its contract. Any other item,
         * and null, gives null.
         */
        fun extractRecord(data: ColumnItem?): MarketDataEntry? = if (data is ContractSource && !data.isSelectable) {
            data.contract
        } else null
    }
}
