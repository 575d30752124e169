/*
 * Fills a RecyclerView that shows one table row, with one view per ITableCell. Each cell's item
 * type id chooses the view holder class in onCreateViewHolder, and bindCell casts the cell and the
 * holder back to matching types to fill the views. The list is read through listProvider on every
 * call, so the count, types and contents follow the provider's current list. Theme colors and the
 * row's vertical padding are held on the adapter. updatePadding resizes the row and rebinds
 * everything, and each holder's PaddingHelper copies the new padding on its next bind.
 */
package atws.shared.ui.recyclertable.celladapter

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.ViewIds
import resources.StringResources
import app.table.CellBackgroundHolder
import app.table.TableCellData
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.util.BaseUIUtil
import utils.getItemForHolder
import utils.inflateView

/**
 * listenerProvider and listProvider are lambdas, so the listener and the list are looked up each
 * time they are needed. fixedHeight sets the row height once at construction and makes
 * updatePadding a no-op.
 */
class TableCellAdapter(private val listenerProvider: () -> HeaderActionListener, private val rwRow: RecyclerView, private val fixedHeight: Boolean, private val listProvider: () -> List<ITableCell>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Padding in pixels placed around ticker icons of every type except FROZEN.
     */
    private val horizontalPadding = StringResources.getDimensionPixelSize(DimenRes.tickerIconPadding)

    /**
     * Read once at construction, and used to mirror the header title bias for LEFT and RIGHT
     * gravity.
     */
    private val isRtl = BaseUIUtil.isRtl()
    /**
     * Shared text and background binding for default and ticker cells. The item background must be
     * a LayerDrawable with a cellBackground layer: a failed cast throws, and a missing layer
     * throws IllegalArgumentException.
     */
    inner class CellTextBinder(private val itemView: View) {
        private val textView: TextView = itemView.findViewById(ViewIds.cellText)
        private val badgeBinder = CellBackgroundHolder(itemView)
        private val background: Drawable = (itemView.background as LayerDrawable).findDrawableByLayerId(ViewIds.cellBackground) ?: throw IllegalArgumentException("Required value was null.")

        // Recycled views keep old state, so every branch resets the text and the background tint.
        // Empty data clears the badge as well. Sensitive data is masked, and all other data gets
        // colors, gravity and spans from its display rules.
        fun bind(data: TableCellData) {
            if (!data.hasDisplayableContent()) {
                textView.text = null
                background.setTint(defaultTint)
                badgeBinder.bind(null)
            } else {
                badgeBinder.bind(data.colorRankDataHolder)
                // Masking needs both the sensitive rule and the listener's isEnabled flag. When
                // masked, the real value is never put into the view.
                if (data.uiDisplayRules.isSensitive && listenerProvider().isEnabled) {
                    textView.text = "***"
                    background.setTint(defaultTint)
                    textView.setTextColor(textColor)
                } else {
                    var textColor = this@TableCellAdapter.textColor

                    // A color-rank badge takes precedence: the sign-based and market-data text
                    // colors apply only when colorRankDataHolder is null.
                    if (data.uiDisplayRules.supportsNegativePosition && data.colorRankDataHolder == null) {
                        textColor = BaseUIUtil.getColorByString(data.value, textView.context)
                    }

                    // baseView starts at the default tint and changes only under
                    // renderDifferentMktDataTypes. If it still differs from defaultTint below, it
                    // is applied as a background span over the text, not as the cell tint.
                    var baseView = defaultTint

                    if (data.uiDisplayRules.renderDifferentMktDataTypes) {
                        if (data.colorRankDataHolder == null) {
                            textColor = BaseUIUtil.getColorForQuantity(data.mktDataShowMode, textColor, data.uiDisplayRules.supportHaltedColor, textView.context)
                        }

                        baseView = BaseUIUtil.getColorForOrderType(data.mktDataShowMode, baseView, data.uiDisplayRules.supportHaltedColor, itemView.context)
                    }

                    // In-the-money highlighting tints the whole cell background, and again applies
                    // only when there is no rank badge.
                    val itmColor = if (data.uiDisplayRules.needsInTheMoneyColoring && data.colorRankDataHolder == null) {
                        highlightColor
                    } else {
                        defaultTint
                    }

                    textView.setTextColor(textColor)
                    background.setTint(itmColor)

                    // CENTER_VERTICAL is always added to whatever gravity the rules supply.
                    textView.gravity = data.uiDisplayRules.gravity or Gravity.CENTER_VERTICAL
                    // Pre-parsed HTML is shown as is, skipping the pip formatting, italics and
                    // background span built below.
                    var result = data.parsedHtmlContent

                    if (result == null) {
                        result = SpannableStringBuilder().also {
                            // Pip formatting needs both the rule and non-null pricePips. Otherwise
                            // the plain value is wrapped for bidirectional text.
                            if (data.uiDisplayRules.needsPricePipFormatting && data.pricePips != null) {
                                it.append(BaseUIUtil.applyPipsSpan(data.value, data.pricePips, true))
                            } else {
                                it.append(BaseUIUtil.wrapWithBidi(data.value))
                            }
                            // Both the italics and the background span cover the whole built
                            // string, from 0 to its length.
                            if (data.uiDisplayRules.applyItalicsForBaseConversion && data.hasBaseValueConversion) {
                                it.setSpan(StyleSpan(Typeface.ITALIC), 0, it.length, 0)
                            }
                            if (baseView != defaultTint) {
                                it.setSpan(BackgroundColorSpan(baseView), 0, it.length, 0)
                            }
                        }
                    }

                    textView.text = result
                }
            }
        }
    }

    /**
     * The whole header view is clickable. A click finds this holder's HeaderTableCell in the
     * current list and asks the listener to sort by that cell's id.
     */
    inner class HeaderCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.headerCell) {
        private val title: TextView = itemView.requireViewById(ViewIds.cellText)
        private val ascIcon: ImageView = itemView.requireViewById(ViewIds.sortAscending)
        private val descIcon: ImageView = itemView.requireViewById(ViewIds.sortDescending)

        init {
            itemView.setOnClickListener { view: View ->
                onItemClick(this, this@TableCellAdapter, view)
            }
        }

        /**
         * If no HeaderTableCell is found for the holder, the safe call skips the sort request.
         */
        private fun onItemClick(holder: HeaderCellViewHolder, adapter: TableCellAdapter, view: View) {
            getItemForHolder(holder, adapter.listProvider(), HeaderTableCell::class.java)?.let { cell ->
                adapter.listenerProvider().onSortRequested(cell.id)
            }
        }

        fun bind(item: HeaderTableCell) {
            title.text = item.value
            val params = title.layoutParams as ConstraintLayout.LayoutParams

            // Absolute gravities are mirrored in RTL layouts
            val bias = when (item.uiDisplayRules.gravity) {
                // Branches match exact values only. LEFT combined with CENTER_VERTICAL, for
                // example, falls to the else branch and gets bias 0.5.
                Gravity.LEFT -> if (isRtl) 1f else 0f
                Gravity.RIGHT -> if (isRtl) 0f else 1f
                Gravity.CENTER -> .5f
                Gravity.START -> 0f
                Gravity.END -> 1f
                else -> .5f
            }

            // Layout params are reassigned only when the bias changes, which avoids a layout
            // request on every rebind.
            if (params.horizontalBias != bias) {
                params.horizontalBias = bias
                title.layoutParams = params
            }

            // INVISIBLE keeps each icon's space in the layout. With a null direction both icons
            // are hidden.
            ascIcon.visibility = if (item.sortDirection == HeaderTableCell.HeaderTableCellSortDirection.ASCENDING) View.VISIBLE else View.INVISIBLE
            descIcon.visibility = if (item.sortDirection == HeaderTableCell.HeaderTableCellSortDirection.DESCENDING) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class DefaultCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.defaultCell) {
        private val textCell = CellTextBinder(itemView)
        private val paddingHelper = PaddingHelper(itemView)
        /**
         * Padding is applied before the text so the cell picks up any row padding set by
         * updatePadding since this holder was last bound.
         */
        fun bind(item: DefaultTableCell) {
            paddingHelper.applyPadding()
            textCell.bind(item.defaultTableCellData)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    inner class RankCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.rankCell) {
        private val rankText: TextView = itemView.findViewById(ViewIds.rankText)
        private val badgeBinder = CellBackgroundHolder(itemView)
        private val paddingHelper = PaddingHelper(itemView)

        fun bind(item: RankCell) {
            rankText.text = item.rank.toString()
            paddingHelper.applyPadding()
            badgeBinder.bind(item.colorRankDataHolder)
        }
    }

    /**
     * A blank cell whose background is resolved once from a theme attribute, with isHeader
     * choosing the header or body variant. bindCell has no case for placeholders, so these views
     * are never rebound.
     */
    inner class PlaceholderViewHolder(parent: ViewGroup, private val isHeader: Boolean) : CellViewHolder(parent, LayoutIds.placeholderCell) {
        init {
            itemView.background = AppCompatResources.getDrawable(itemView.context, BaseUIUtil.getThemeResourceId(itemView.context, if (isHeader) ColorIds.headerPlaceholderBackground else ColorIds.placeholderBackground))
        }
    }

    /**
     * These colors are resolved once from the row's context and shared by every holder.
     */
    private val textColor = BaseUIUtil.getThemeColor(rwRow.context, ColorIds.cellTextColor)

    private val defaultTint = BaseUIUtil.getThemeColor(rwRow.context, ColorIds.cellBackgroundTint)
    private val highlightColor = BaseUIUtil.getThemeColor(rwRow.context, ColorIds.highlightColor)

    // Vertical padding currently applied to the cells
    private var paddingTop = 0
    private var paddingBottom = 0

    /**
     * Base class for all holders: it inflates the given layout into the parent, so bindCell can
     * accept any holder.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    abstract inner class CellViewHolder(parent: ViewGroup, layout : Int) : RecyclerView.ViewHolder(parent.inflateView(layout))

    @Suppress("MemberVisibilityCanBePrivate")
    inner class TickerCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.tickerCell) {
        private val textCell = CellTextBinder(itemView)
        private val tickerIcon: ImageView = itemView.findViewById(ViewIds.cellImage)
        private val paddingHelper = PaddingHelper(itemView)

        /**
         * A null tickerType hides the icon with GONE, which frees its space. Otherwise the
         * drawable and the tint come from the ticker type.
         */
        fun bind(item: DefaultTableCellWithTicker) {
            paddingHelper.applyPadding()
            textCell.bind(item.defaultTableCellData)
            val showTicker = item.tickerType != null
            tickerIcon.visibility = if (showTicker) View.VISIBLE else View.GONE

            if (showTicker) {
                tickerIcon.setImageDrawable(AppCompatResources.getDrawable(tickerIcon.context, item.tickerType!!.imageResId))
                tickerIcon.imageTintList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(tickerIcon.context, item.tickerType!!.colorAttr))
                // FROZEN icons get no padding, and every other type gets horizontalPadding on all
                // four sides.
                val padding = if (item.tickerType == DefaultTableCellWithTicker.TickerType.FROZEN) 0 else horizontalPadding
                tickerIcon.setPadding(padding, padding, padding, padding)
            }
        }
    }

    inner class ImageCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.imageCell) {
        private val image: ImageView = itemView.findViewById(ViewIds.cellImage)
        private val container: RelativeLayout = itemView.findViewById(ViewIds.imageContainer)
        private val badgeBinder = CellBackgroundHolder(itemView)

        private val paddingHelper = PaddingHelper(itemView)

        /**
         * The container's gravity follows the display rules, which positions the icon inside the
         * cell.
         */
        fun bind(item: ImageTableCell) {
            paddingHelper.applyPadding()
            container.gravity = item.uiDisplayRules.gravity
            image.setImageDrawable(ColumnIconRegistry.getDrawable(itemView.context, item.serverIconId))
            badgeBinder.bind(item.colorRankDataHolder)
        }
    }

    inner class SymbolExchangeCellViewHolder(parent: ViewGroup) : CellViewHolder(parent, LayoutIds.symbolExchangeCell) {
        private val primaryText: TextView = itemView.findViewById(ViewIds.symbolText)
        private val secondaryText: TextView = itemView.findViewById(ViewIds.exchangeText)
        private val badgeBinder = CellBackgroundHolder(itemView)

        private val paddingHelper = PaddingHelper(itemView)
        fun bind(item: SymbolExchangeTableCell) {
            paddingHelper.applyPadding()
            primaryText.text = item.symbol
            secondaryText.text = item.exchange
            badgeBinder.bind(item.colorRankDataHolder)
        }
    }

    /**
     * Each holder keeps its own copy of the adapter's vertical padding. Both start at 0, so
     * applyPadding does nothing until updatePadding sets different values, for example top 4 and
     * bottom 6.
     */
    inner class PaddingHelper(private val itemView : View) {
        // Padding last applied to this view; unchanged values are not reapplied
        private var paddingTop = 0
        private var paddingBottom = 0

        fun applyPadding() {
            if (paddingTop != this@TableCellAdapter.paddingTop || paddingBottom != this@TableCellAdapter.paddingBottom) {
                paddingTop = this@TableCellAdapter.paddingTop
                paddingBottom = this@TableCellAdapter.paddingBottom
                // Left and right padding are kept as the view already has them.
                itemView.setPadding(itemView.paddingLeft, paddingTop, itemView.paddingRight, paddingBottom)
            }
        }
    }

    /**
     * With fixedHeight, the row height is cell height plus fixed padding, set here once and never
     * changed by updatePadding.
     */
    init {
        if (fixedHeight) {
            val layoutParams = rwRow.layoutParams
            layoutParams.height = StringResources.getDimensionPixelSize(DimenRes.cellHeight) + StringResources.getDimensionPixelSize(DimenRes.fixedHeightPadding)
            rwRow.layoutParams = layoutParams
        }
    }

    /**
     * Item types with no case here, such as both placeholder kinds, are left as created. The casts
     * rely on onCreateViewHolder having built the holder from the same position's type id.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun bindCell(holder: CellViewHolder, i: Int) {
        val cell = listProvider.invoke()[i]

        when (cell.itemType) {
            ITableCell.ItemType.DEFAULT -> (holder as DefaultCellViewHolder).bind(cell as DefaultTableCell)
            ITableCell.ItemType.SYMBOL_EXCHANGE -> (holder as SymbolExchangeCellViewHolder).bind(cell as SymbolExchangeTableCell)
            ITableCell.ItemType.HEADER -> (holder as HeaderCellViewHolder).bind(cell as HeaderTableCell)
            ITableCell.ItemType.IMAGE -> (holder as ImageCellViewHolder).bind(cell as ImageTableCell)
            ITableCell.ItemType.DEFAULT_WITH_TICKER -> (holder as TickerCellViewHolder).bind(cell as DefaultTableCellWithTicker)
            ITableCell.ItemType.RANK -> (holder as RankCellViewHolder).bind(cell as RankCell)
            else -> {}
        }
    }

    /**
     * Unknown type ids fall back to the default-cell holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder = when (viewType) {
        ITableCell.ItemType.DEFAULT.id -> DefaultCellViewHolder(parent)
        ITableCell.ItemType.SYMBOL_EXCHANGE.id -> SymbolExchangeCellViewHolder(parent)
        ITableCell.ItemType.HEADER.id -> HeaderCellViewHolder(parent)
        ITableCell.ItemType.IMAGE.id -> ImageCellViewHolder(parent)
        ITableCell.ItemType.PLACEHOLDER.id -> PlaceholderViewHolder(parent, false)
        ITableCell.ItemType.DEFAULT_WITH_TICKER.id -> TickerCellViewHolder(parent)
        ITableCell.ItemType.RANK.id -> RankCellViewHolder(parent)
        ITableCell.ItemType.HEADER_PLACEHOLDER.id -> PlaceholderViewHolder(parent, true)
        else -> DefaultCellViewHolder(parent)
    }
    /**
     * Returns true only when the padding changed and the row was resized, and fixedHeight rows
     * ignore the call. For example, a cell height of 40 px with top 4 and bottom 6 makes the row
     * 50 px tall. Every item is then rebound, so each PaddingHelper picks up 4 and 6.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun updatePadding(top: Int, bottom: Int) : Boolean {
        return if (fixedHeight) {
            false
        } else if (paddingTop != top || paddingBottom != bottom) {
            val layoutParams = rwRow.layoutParams
            layoutParams.height = StringResources.getDimensionPixelSize(DimenRes.cellHeight) + top + bottom
            rwRow.layoutParams = layoutParams

            paddingTop = top
            paddingBottom = bottom

            this.notifyDataSetChanged()

            true
        } else {
            false
        }
    }

    /**
     * CellTextBinder reads isEnabled to decide whether sensitive values are masked.
     * onSortRequested receives the id of the tapped header cell.
     */
    interface HeaderActionListener {
        fun onSortRequested(id: String)
        val isEnabled: Boolean
    }

    override fun getItemCount() = listProvider.invoke().size

    /**
     * onCreateViewHolder switches on the type id returned here.
     */
    override fun getItemViewType(position: Int): Int {
        return listProvider.invoke()[position].itemType.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindCell(holder as CellViewHolder, position)
    }
}
