/*
 * Backs the type-ahead search result list. buildItems turns contract details messages into one
 * header item followed by one TypeAheadInstrument per message, and setItems installs that list and
 * rebinds. Instrument rows bind through TypeAheadInstrumentHolder, which shows the symbol, name,
 * logo, extra line, future derivative chips and a watchlist toggle; header rows bind through
 * HeaderHolder. Chip and toggle clicks resolve the row by position and pass its contract and
 * section to the activity's addToWatchlist. redirectTarget is read only during bind.
 */
package app.impact.table

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ComboContract
import app.contracts.ContractDetailsMessage
import app.contracts.SecurityType
import app.nav.AppFacade
import app.quote.QuotePersistentItem
import resources.StringResources
import session.ActiveSession
import atws.activity.selectcontract.BaseSelectContractActivity
import app.quoteinfo.tree.DerivativeItem
import app.quoteinfo.tree.SearchResultItem
import atws.activity.selectcontract.typeahead.TypeAheadInstrument
import atws.app.R
import atws.shared.logos.CompanyLogoManager
import atws.shared.logos.CompanyLogoManager.CompanyLogoType
import atws.shared.selectcontract.RedirectTarget
import atws.shared.ui.BaseAdapter2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import atws.shared.util.ThemeUtils
import contract.ContractSection
import contract.ContractSelector.QuickAddToWatchlist
import contract.OptionsWizardMode
import control.AllowedFeatures
import sharedtext.TextResolver
import utils.CommonUtils2
import java.util.regex.Pattern

class TypeAheadAdapter(private val activity: BaseSelectContractActivity) : BaseAdapter2() {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private var items: List<SearchResultItem>? = null
    private var redirectTarget = RedirectTarget.DEFAULT

    // view type 0 is an instrument row, 5 is the header row
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseAdapter2.BaseViewHolder =
            when (viewType) {
                // Any other type throws, so every item placed in the list must report 0 or 5 as
                // its type.
                0 -> TypeAheadInstrumentHolder(viewGroup, inflater, this)
                5 -> HeaderHolder(viewGroup, inflater, this)
                else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
            }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Requires a list to have been set; before the first setItems call, items!! throws.
     */
    override fun getItem(i: Int): SearchResultItem = items!![i]

    override fun getItemViewType(i: Int): Int = getItem(i).type

    /**
     * Returns -1 for a row not in the list. A non-null row that is not a SearchResultItem fails
     * the cast.
     */
    override fun findPosition(row: Any?): Int {
        val r = row as SearchResultItem?
        return indexOfItem(r)
    }

    /**
     * The header always takes position 0, so message i lands at position i + 1; three messages
     * give four items. A null message still gets an instrument row but no logo request. Logos are
     * requested only for messages with an index type or a single combo, as MARK_SMALL for the
     * current theme's logo id.
     */
    fun buildItems(typeGroupObjects: List<ContractDetailsMessage?>,
                   filterPattern: Pattern?, expanded: Boolean) {
        val res = ArrayList<SearchResultItem>()
        res.add(HeaderItem(expanded))
        for (e in typeGroupObjects) {
            res.add(TypeAheadInstrument(e, filterPattern, expanded, true, OptionsWizardMode.DO_NOT_ADD))
            if (e != null && (e.hasIndexType() || e.isSingleCombo)) {
                CompanyLogoManager.getInstance().requestLogoForConid(e.conid(),
                        CompanyLogoType.MARK_SMALL, ThemeUtils.getThemeType(AppFacade.getPlatformAccess().instance()).idForLogo)
            }
        }
        setItems(res)
    }

    /**
     * A null list leaves the current items in place. Any non-null list, even an empty one,
     * triggers a full rebuild, which then holds only the header.
     */
    fun updateItems(typeGroupObjects: List<ContractDetailsMessage?>?, filterPattern: Pattern?, expanded: Boolean,
                    indices: IntArray?, rebuild: Boolean, reuse: Boolean) {
        typeGroupObjects?.let {
            buildItems(typeGroupObjects, filterPattern, expanded)
        }
    }

    private fun quickAddToWatchlist(e: ContractDetailsMessage, c: ContractSection, watchlist: QuickAddToWatchlist) {
        activity.addToWatchlist(e, c, watchlist)
    }

    fun indexOfItem(item: SearchResultItem?): Int = items!!.indexOf(item)

    fun getRedirectTarget(): RedirectTarget = redirectTarget

    /**
     * Does not notify the adapter, so rows already bound keep the chips decided under the previous
     * target until they are bound again.
     */
    fun setRedirectTarget(k: RedirectTarget) {
        this.redirectTarget = k
    }

    /**
     * A list that was never set counts as empty. A list made by buildItems never is, since it
     * always holds the header.
     */
    fun isListEmpty(): Boolean = items?.isEmpty() ?: true

    /**
     * Stores the given list itself rather than a copy, then rebinds every visible row.
     */
    fun setItems(t: ArrayList<SearchResultItem>?) {
        items = t
        notifyDataSetChanged()
    }

    /**
     * Inner so it can read the adapter's redirectTarget, inflater and items. requireViewById
     * throws at construction if the row layout lacks any of these ids.
     */
    inner class TypeAheadInstrumentHolder(parent: ViewGroup, layoutInflater: LayoutInflater, adapter: TypeAheadAdapter?)
        : BaseAdapter2.BaseViewHolder(layoutInflater.inflate(R.layout.impact_search_type_ahead_contract, parent, false), adapter) {
        val symbolView: TextView = itemView.requireViewById(R.id.SYMBOL)
        val descriptionView: TextView = itemView.requireViewById(R.id.DESCRIPTION)
        val iconView: ImageView = itemView.requireViewById(R.id.icon)
        val watchlistButton: ImageView = itemView.requireViewById(R.id.add_watchlist_button)
        var extPosView: TextView = itemView.requireViewById(R.id.ext_pos_holder)
        var derivativeContainer: LinearLayout = itemView.requireViewById(R.id.derivativeContainer)
        /**
         * Set on each bind from the first watchlist's contents and read by the click listener, so
         * it belongs to the row most recently bound to this holder.
         */
        private var watchlistAction = QuickAddToWatchlist.NONE

        override fun bindItem(item: Any?) = bind(item as SearchResultItem?)

        override fun quickAddDefault() {
            quickAddDerivative(0)
        }

        fun bind(item: SearchResultItem?) {
            // Only view-type-0 holders bind here; the cast fails for any item that is not a
            // TypeAheadInstrument.
            val node = item as TypeAheadInstrument
            loadLogo(node.level)

            var symbol = node.firstKey
            // Falls back to the level as text; a null firstKey with level 123 gives symbol "123".
            // That symbol also feeds the combo-leg check and the watchlist lookup.
            if (symbol == null) {
                symbol = node.level.toString()
            }
            val symbolCaption: CharSequence
            if (OrderDisplayUtil.isOrderEligible(true, node.subtitle, node.id, null, node.description, node.firstValue, ComboContract(symbol).hasLegs())) {
                symbolCaption = OrderDisplayUtil.symbolExchangeSpannableForImpact(symbolView.context, node.label, node.subtitle)
                symbolView.text = BaseUIUtil.wrapWithBidi(symbolCaption)
            } else {
                symbolView.text = BaseUIUtil.wrapWithBidi(node.label)
            }
            descriptionView.text = node.name
            BaseUIUtil.setTextWithColorTag(extPosView, node.description)

            // Clearing first keeps chips from an earlier bind from piling up in a reused holder.
            derivativeContainer.removeAllViews()
            if (redirectTarget in redirectTargets) {
                // index is the position in node.children, not among the chips. If only the second
                // child is a future, one chip appears, and it passes index 1.
                node.children.forEachIndexed { index, searchResultItem ->
                    val child = searchResultItem as DerivativeItem
                    val childType = SecurityType.fromCode(child.typeGroupSection().typeKey)
                    if (childType in rootTypeGroups) {
                        val derivativeView = inflater.inflate(R.layout.impact_search_type_ahead_derivative, null)
                        val derivativeTextView: TextView = derivativeView.requireViewById(R.id.tvLabel)
                        derivativeTextView.text = child.typeGroupSection().displayValue
                        derivativeTextView.setOnClickListener {
                            quickAddDerivative(index)
                        }
                        derivativeTextView.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        derivativeContainer.addView(derivativeView)
                    }
                }
            }

            // Requires at least one child. The first child's eligibility and type decide whether
            // the watchlist button is shown.
            val firstChild = node.children[0] as DerivativeItem
            if (firstChild.isEligible) {
                // No persistent store or no watchlists yields an empty list, which hides the
                // button. Membership is checked only against the first watchlist.
                val watchlists = ActiveSession.getPersistentStore()?.watchlists() ?: emptyList()
                if (watchlists.isNotEmpty() && !node.subsection().isSingleCombo && SecurityType.fromCode(firstChild.typeGroupSection().typeKey) != SecurityType.FUTURE) {
                    with(watchlistButton) {
                        visibility = View.VISIBLE
                        val quotes = watchlists.first().quotes()
                        this.setOnClickListener {
                            // The listener resolves the row from the current position instead of
                            // the node captured at bind, so it acts on whatever this holder shows
                            // when clicked. A click with no position is ignored.
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                val clicked = (this@TypeAheadAdapter.getItem(adapterPosition) as TypeAheadInstrument)
                                quickAddToWatchlist(clicked.subsection(),
                                        (clicked.children[0] as DerivativeItem).typeGroupSection(), watchlistAction)
                                it?.announceForAccessibility(
                                        if (watchlistAction == QuickAddToWatchlist.ADD)
                                            StringResources.format(R.string.X_ADDED_TO_WATCHLIST, clicked.label)
                                        else
                                            StringResources.format(R.string.X_REMOVED_FROM_WATCHLIST, clicked.label)
                                )
                            }
                        }

                        // Looks up a quote built from the symbol, with node.subtitle as listing
                        // exchange. If found, the next click sends REMOVE; otherwise it sends ADD.
                        val qpi = QuotePersistentItem(ComboContract(symbol))
                        qpi.setListingExchange(node.subtitle)
                        val found = ActiveSession.containsQuote(qpi, quotes)
                        watchlistAction = if (found) QuickAddToWatchlist.REMOVE else QuickAddToWatchlist.ADD

                        // With the global trader setting on, the add icon and description are
                        // shown whether or not the quote was found; otherwise the icon reflects
                        // membership.
                        if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
                            setImageResource(R.drawable.ic_watchlist_add)
                            contentDescription = StringResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                        } else if (found) {
                            setImageResource(R.drawable.ic_select_checked)
                            contentDescription = StringResources.getString(R.string.REMOVE_FROM_WATCHLIST)
                        } else {
                            setImageResource(R.drawable.ic_select_add)
                            contentDescription = StringResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                        }
                    }
                } else {
                    watchlistButton.visibility = View.GONE
                }
            } else {
                watchlistButton.visibility = View.GONE
            }
        }

        fun quickAddDerivative(index: Int) {
            // Reads the item at the current binding position and passes the NONE action, unlike
            // the watchlist button, which passes watchlistAction.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                (this@TypeAheadAdapter.getItem(bindingAdapterPosition) as TypeAheadInstrument).let { item ->
                    quickAddToWatchlist(item.subsection(),
                            (item.children[index] as DerivativeItem).typeGroupSection(),
                            QuickAddToWatchlist.NONE)
                }
            }
        }


        /**
         * Null or zero shows the empty company logo at once. Otherwise the request is keyed by
         * this icon view's hashCode, and its bitmap comes back through applyLogo, which uses the
         * same placeholder for a null bitmap.
         */
        fun loadLogo(conid: Int?) {
            if (!CommonUtils2.isNullOrZero(conid)) {
                CompanyLogoManager.getInstance().requestLogoForConidSize(conid,
                        CompanyLogoType.MARK_SMALL, iconView.hashCode()) { bitmap -> applyLogo(bitmap) }
            } else {
                iconView.setImageResource(R.drawable.logo_empty_company)
            }
        }

        fun applyLogo(bitmap: Bitmap?) {
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            } else {
                iconView.setImageResource(R.drawable.logo_empty_company)
            }
        }

    }

    /**
     * Nested rather than inner, since it reads no adapter state. A non-null item that is not a
     * HeaderItem fails the cast.
     */
    class HeaderHolder(parent: ViewGroup?, layoutInflater: LayoutInflater, adapter: TypeAheadAdapter?)
        : BaseAdapter2.BaseViewHolder(layoutInflater.inflate(R.layout.impact_search_header, parent, false), adapter) {
        private val stockView: TextView = itemView.findViewById(R.id.stock)
        private val watchView: View = itemView.findViewById(R.id.watch)

        override fun bindItem(item: Any?) = bind(item as SearchResultItem?)

        fun bind(node: SearchResultItem?) {
            stockView.text = TextResolver.getText()
            // A null node hides the watch view with INVISIBLE, which keeps its space.
            watchView.visibility = if (node != null && (node as HeaderItem).expandable) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object {
        /**
         * Only futures get derivative chips, and only under these three redirect targets.
         */
        private val rootTypeGroups = listOf(SecurityType.FUTURE)
        private val redirectTargets = listOf(RedirectTarget.DEFAULT, RedirectTarget.CONTRACT_DETAILS, RedirectTarget.ORDER_EDIT)
    }
}
