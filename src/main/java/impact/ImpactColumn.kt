/*
 * Defines a switchable portfolio table column whose cells show one of four values per position,
 * chosen by the column's selected index. Each cell has a coloured rounded background behind the
 * main value, a detail line under it and a market-data status indicator. ImpactColumn creates one
 * ColumnCellHolder per cell view. The holder's bind pulls the value and detail through the
 * column's getValueText and getPositionDescription, colours both, and builds the accessibility
 * description from the same texts. The header names come from string resources, and the cell
 * layout depends on whether the app is the global trader variant.
 */
package impact

import android.content.res.ColorStateList
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import atws.app.R
import atws.shared.ui.component.Dismissable
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.BaseCell
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.AppType
import control.Record
import app.accessibility.PausedMarketDataDelegate
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import app.nav.AppFacade
import portfolio.Position
import atws.shared.ui.table.TableColumn
import resources.StringResources
import utils.OrderUiUtils

/**
 * The four strings after the view id are the selectable labels. Their order matches indices 0 to 3
 * in getValueText, getValueHeader and getPositionDescription.
 */
class ImpactColumn(header: String?, gravity: Int) : TableColumn(header, 100, gravity, R.id.COLUMN_1, *arrayOf(StringResources.getString(R.string.LAST_PRICE_2), StringResources.getString(R.string.MARKET_VALUE), StringResources.getString(R.string.IMPACT_TODAYS_PNL), StringResources.getString(R.string.IMPACT_TOTAL_PNL))) {
    init {
        // Global trader builds cells from a different layout than the other apps; the header
        // layout is the same for all.
        setCellLayout(if (AppType.globalTrader()) R.layout.global_portfolio_column_triple else R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    /**
     * Every view lookup accepts a null row view, in which case the lookups yield null and the view
     * updates in this holder do nothing.
     */
    class ColumnCellHolder(private val rowView: View?, val column: ImpactColumn, width: Int) : TableColumn.CellHolder(rowView, R.id.text1, width) {
        private val valueText = if (rowView != null) rowView.findViewById<AdjustableTextView>(R.id.text2) else null
        private val titleText = if (rowView != null) rowView.findViewById<AdjustableTextView>(R.id.text1) else null
        /**
         * Last icon value applied to the indicator. It starts at -1, so the first bind applies any
         * icon value other than -1.
         */
        private var indicatorLevel = -1
        /**
         * One rounded shape per holder, with all corners set from the tooltip corner dimension;
         * bind recolours it and reattaches it behind the title text.
         */
        private val cellBackground = MaterialShapeDrawable(ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, StringResources.getDimension(R.dimen.tooltip_corner).toFloat()).build())


        private val indicatorView: ImageView? = if (rowView != null) rowView.findViewById(R.id.mkt_data_indicator) else null
        /**
         * Null unless the indicator's parent implements Dismissable; bind dismisses that parent
         * when the indicator icon changes.
         */
        private val indicatorParent = (if (indicatorView != null) indicatorView.parent else null) as? Dismissable
        private val defaultTextColor = BaseUIUtil.getColorFromAttr(rowView, R.attr.fg_tertiary)

        init {
            rowView?.setFocusable(View.FOCUSABLE)
            // The child texts are hidden from accessibility so the row view, which gets a combined
            // description in bind, is read as a single item.
            titleText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            valueText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            rowView?.let { ViewCompat.setAccessibilityDelegate(it, ColumnAccessibilityDelegate()) }
            titleText?.let { ViewCompat.setBackground(it, cellBackground) }
        }

        override fun getText(row: Position?): String {
            return row?.let {
                column.getValueText(it)
            } ?: ""
        }

        /**
         * Uses the position's expiry as the first part of the accessibility text; no position or
         * no expiry gives an empty string.
         */
        fun getTitle(row: ColumnItem): String {
            return TableColumn.getPosition(row)?.expiry
                .takeUnless { it == null }
                ?: ""
        }

        /**
         * Parts are joined without separators: expiry, then value header, a space and the value,
         * then change header, a space and the detail. The paused-market-data announcement is
         * appended every time. At indices other than 0 the change header is empty, so the detail
         * follows a bare space.
         */
        fun buildAccessibilityText(row: ColumnItem, title: String, detail: String): String {
            val builder = StringBuilder(getTitle(row))
            if (StringUtils.isNotEmpty(title)) {
                builder.append(column.getValueHeader()).append(" ").append(title)
            }
            if (StringUtils.isNotEmpty(detail)) {
                builder.append(column.getChangeHeader()).append(" ").append(detail)
            }
            builder.append(StringResources.getString(R.string.ACCESSIBILITY_PAUSED_MARKET_DATA_ANNOUNCE))


            return builder.toString()
        }

        fun getPositionDetail(row: ColumnItem): String {
            return TableColumn.getPosition(row)
                ?.let { column.getPositionDescription(it) }
                .orEmpty()
        }

        /**
         * For these two status types bind uses the default tertiary colour instead of a
         * symbol-based colour.
         */
        fun isHighlightType(type: Int) = type == 6 || type == 5

        /**
         * Returns true only when the icon value changed, so callers act on changes rather than on
         * every bind. A value of zero or less clears the icon and makes it INVISIBLE, so the
         * indicator keeps its space in the layout.
         */
        fun updateIndicator(highlightType: Int): Boolean {
            val newLevel = BaseUIUtil.getMarketDataIcon(highlightType)
            return if (newLevel != indicatorLevel) {
                indicatorLevel = newLevel
                if (newLevel <= 0) {
                    indicatorView?.let { it.setImageDrawable(null) }
                    indicatorView?.let { it.visibility = View.INVISIBLE }
                } else {
                    indicatorView?.let { it.setImageDrawable(StringResources.getDrawable(newLevel)) }
                    indicatorView?.let { it.visibility = View.VISIBLE }
                    // The content description is set only while an accessibility service is
                    // active.
                    if (AccessibilityHelper.isAccessibilityServiceActive(indicatorView?.context)) {
                        indicatorView?.let { it.contentDescription = StringResources.getString(BaseUIUtil.getMarketDataDescription(highlightType)) }
                    }
                }
                indicatorLevel = newLevel
                true
            } else {
                false
            }
        }

        override fun setClickListener(listener: View.OnClickListener?) {

            rowView?.let { view ->
                view.setOnClickListener(listener)
                // Only global trader handles long clicks. The cell consumes the long click and
                // replays it on its grandparent view, pressing that view around the call so its
                // pressed state is shown.
                if (AppType.currentApp() == AppType.GLOBAL_TRADER) {
                    view.setOnLongClickListener {
                        // Forward the long click to the row's container view
                        val container = view.parent?.parent as? View
                        if (container != null) {
                            container.setPressed(true)
                            container.performLongClick()
                            container.isPressed = false
                        }
                        true
                    }
                }
            }
        }

        override fun bind(position: Int, item: ColumnItem) {
            val value = getRowText(item)
            val detail = getPositionDetail(item)
            val p = TableColumn.getPosition(item)
            // At index 0 the colour key is the position's root symbol; at the other indices it is
            // the displayed value text.
            val symbol = if(column.selectedIndex() == 0) p?.rootSymbol else value

            ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(item), titleText, value)

            val highlightType = getMarketDataStatus(item)

            this.titleText?.let {
                it.text = value
                if (StringUtils.isNotEmpty(value)) {
                    // Highlighted status types and neutral values get the default tertiary colour;
                    // anything else is coloured from the symbol.
                    val color = if (isHighlightType(highlightType) || BaseUIUtil.isNeutralValue(symbol)) {
                        defaultTextColor
                    } else {
                        BaseUIUtil.getSymbolColor(symbol, it.context)
                    }
                    cellBackground.setFillColor(ColorStateList.valueOf(color))
                    ViewCompat.setBackground(it, cellBackground)
                } else {
                    ViewCompat.setBackground(it, null)
                }
            }
            val filterSymbol = if(column.selectedIndex() == 0) p?.rootSymbol else detail
            val colorFromValue = getTextColorFor(item, filterSymbol)
            // Int.MAX_VALUE means getTextColorFor gave no colour. In that case the filter
            // configuration picks a colour for the symbol, with the base text colour passed as its
            // default.
            val color = if (colorFromValue == Int.MAX_VALUE) AppFacade.getFilterConfig().getColor(filterSymbol, baseTextColor()) else colorFromValue
            valueText?.setTextColor(color)
            valueText?.text = StringUtils.notNull(detail)
            val context = rowView?.context
            if (AccessibilityHelper.isAccessibilityServiceActive(context)) {
                rowView?.contentDescription = buildAccessibilityText(item, value, detail)
            }
            // Only rows backed by a position update the indicator, and the indicator's parent is
            // dismissed only when the icon actually changed.
            if (p != null && updateIndicator(highlightType)) {
                indicatorParent?.dismiss()
            }
        }

        override fun getTextColor(row: ColumnItem?): Int {
            val colorFromValue = getRowTextColor(row)
            // Same Int.MAX_VALUE rule as in bind, but the filter colour is keyed by the row text.
            return if (colorFromValue != Int.MAX_VALUE) colorFromValue else AppFacade.getFilterConfig().getColor(getRowText(row), baseTextColor())
        }
    }

    override fun isSortable() = true

    override fun createCellHolder(view: View?) = ColumnCellHolder(view, this, columnWidth())

    override fun bindText(view: TextView?) {
        view?.let {
            it.text = headerText
            it.gravity = cellGravity()
        }
    }

    override fun getValueText(position: Position): String {
        // Any index outside 0 to 3 yields an empty value.
        return when (selectedIndex()) {
            0 -> position.statusText
            1 -> OrderUiUtils.formatCurrencyText(position.commodityName, position.underlying, false).toString()
            2 -> formatValue(position.secondaryDescription)
            3 -> formatValue(position.symbolKey)
            else -> ""
        }
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketDataField.tag0, MarketDataField.tag1, MarketDataField.tag2, MarketDataField.tag11,
                MarketDataField.tag54, MarketDataField.tag231, MarketDataField.tag47, MarketDataField.tag57,
                MarketDataField.tag162)
    }

    override fun getRecordText(record: Record): String {
        return ""
    }

    fun formatValue(text: String?): String {
        return OrderUiUtils.formatCurrencyText(null, text, true).toString()
    }

    fun getValueHeader(): String {
        return when (selectedIndex()) {
            0 -> StringResources.getString(R.string.LAST_PRICE)
            1 -> StringResources.getString(R.string.MARKET_VALUE)
            2 -> StringResources.getString(R.string.IMPACT_TODAYS_PNL)
            3 -> StringResources.getString(R.string.IMPACT_TOTAL_PNL)
            else -> ""
        }
    }

    /**
     * Only index 0 has a change header, so at other indices the accessibility text gives the
     * detail without a label.
     */
    fun getChangeHeader(): String {
        return if (selectedIndex() == 0) {
            StringResources.getString(R.string.CHANGE_PERCENT)
        } else {
            ""
        }
    }

    /**
     * At index 0, root symbol "ABC" with description "X" gives "ABC (" + formatValue("X") + ")". A
     * description alone is wrapped in parentheses without formatting, and a root symbol alone is
     * returned as is. The trailing ?: "" turns a null branch result into an empty string.
     */
    fun getPositionDescription(position: Position): String {
        return when (selectedIndex()) {
            0 -> {
                val rootSymbol = position.rootSymbol
                val symbol = position.descriptionText
                when {
                    StringUtils.isNotEmpty(rootSymbol) && StringUtils.isNotEmpty(symbol) -> "$rootSymbol ${'('}${formatValue(symbol)})"
                    StringUtils.isNotEmpty(symbol) -> "(${symbol})"
                    StringUtils.isNotEmpty(rootSymbol) -> rootSymbol
                    else -> ""
                }
            }
            1 -> formatValue(position.secondaryDescription)
            2 -> formatValue(position.note)
            3 -> formatValue(position.isoCurrency)
            else -> ""
        } ?: ""
    }

    internal class ColumnAccessibilityDelegate() : PausedMarketDataDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Adds a click action labelled with the switch string, so accessibility services
            // announce what a tap on the cell does.
            info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, StringResources.getString(R.string.ACCESSIBILITY_ACTION_LABEL_SWITCH)))
        }

        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            // A click also makes the host send an accessibility-focused event, sent unchecked,
            // before the normal event handling runs.
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                host.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED))
            }
            super.onPopulateAccessibilityEvent(host, event)
        }
    }
}
