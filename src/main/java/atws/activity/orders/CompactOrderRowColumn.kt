/*
 * Draws one compact order row per table cell, and does so in one of two modes: a
 * recurring-investment summary or a live order with its grouping decorations. The column creates a
 * view holder for each cell and gives all of them the same params object. The view holder looks up
 * its child views and applies the fixed, params-driven layout once in init. Then bindData fills in
 * the per-row content on every bind: the description, the fill or next-date text, the child
 * indentation, the status icon, the connectors, the OCA grouping line and the separator inset.
 * Which decorations show depends on both the row's group info and the params' grouping-line
 * visibility level.
 */
package atws.activity.orders

import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import app.activity.base.OrderDisplayUtils
import app.logging.StringUtils
import app.model.ColumnItem
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.TradeAction
import jaltavio.LiveOrderRow
import jaltavio.RecurringInvestmentRow
import resutils.ResUtils
import utils.DateUtils2
import utils.OrderUiUtils
import utils.RecurringInvText

/**
 * Every cell made by this column gets the same params instance, so layout options are fixed for
 * the whole column and cannot vary from row to row.
 */
class CompactOrderRowColumn(private val params: CompactOrderRowViewHolder.CompactOrderRowViewHolderParams) : TableColumn(100, 3, -1, *arrayOf("")) {
    override fun createCell(rootView: View): CompactOrderRowViewHolder {
        val vh = CompactOrderRowViewHolder(rootView, params)
        return vh
    }

    class CompactOrderRowViewHolder(
            rootView: View,
            private val params: CompactOrderRowViewHolderParams
    ) : ColumnRenderer(rootView) {

        private val groupingLine: View = rootView.findViewById(ViewIds.grouping_line)
        private val spacer: Space = rootView.findViewById(ViewIds.spacer)
        private val statusIconConnectorTop: View = rootView.findViewById(ViewIds.status_icon_connector_top)
        private val ivStatus: ImageView = rootView.findViewById(ViewIds.iv_status)
        private val statusIconConnectorBottom: View = rootView.findViewById(ViewIds.status_icon_connector_bottom)
        private val connectorLevel1: View = rootView.findViewById(ViewIds.connector_level1)
        private val connectorLevel2: View = rootView.findViewById(ViewIds.connector_level2)
        private val tvDescription: TextView = rootView.findViewById(ViewIds.tv_description)
        private val tvFilledLabel: TextView = rootView.findViewById(ViewIds.tv_filled_label)
        private val tvCurrentFill: TextView = rootView.findViewById(ViewIds.tv_current_fill)
        private val separator: View = rootView.findViewById(ViewIds.separator)
        /**
         * Resolved from the theme once per holder and used only to tint the recurring-investment
         * icon.
         */
        private val statusColor: Int = BaseUIUtil.themeColor(rootView, ColorIds.recurring_status_tint)

        init {
            // The top connector rounds only its bottom corners and the bottom connector rounds
            // only its top corners, both with the same radius; these shapes are set once here and
            // never rebuilt in bindData.
            statusIconConnectorTop.background = MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setBottomLeftCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.status_connector_corner_radius))
                            .setBottomRightCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.status_connector_corner_radius))
                            .build()
            )

            statusIconConnectorBottom.background = MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.status_connector_corner_radius))
                            .setTopRightCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.status_connector_corner_radius))
                            .build()
            )

            // Without a start margin, the spacer's margin is zeroed and each connector's start
            // margin is reduced by row_start_margin. For example, a level-1 margin of 40px with a
            // row start margin of 16px becomes 24px.
            if (!params.includeStartMargin) {
                spacer.updateLayoutParams<ViewGroup.MarginLayoutParams> { marginStart = 0 }
                connectorLevel1.updateLayoutParams<ViewGroup.MarginLayoutParams> { marginStart = ResUtils.getDimensionPixelSize(DimenRes.connector_level1_margin_start) - ResUtils.getDimensionPixelSize(DimenRes.row_start_margin) }
                connectorLevel2.updateLayoutParams<ViewGroup.MarginLayoutParams> { marginStart = ResUtils.getDimensionPixelSize(DimenRes.connector_level2_margin_start) - ResUtils.getDimensionPixelSize(DimenRes.row_start_margin) }
            }

            // These two visibilities depend only on params, so bindData never changes them; only
            // the filled label is toggled per row.
            tvCurrentFill.isVisible = params.showFilledText
            separator.isGone = !params.showSeparator
        }

        override fun bindData(colItem: ColumnItem?) {
            // Header rows and non-order items return without touching any view, so a reused holder
            // keeps whatever the previous bind showed.
            if (colItem !is LiveOrderRow || colItem.isHeader()) return
            val context = spacer.context ?: return
            val isRecurringInvestment = colItem is RecurringInvestmentRow
            // The filled label shows only for ordinary orders, and only when the params allow
            // filled text.
            tvFilledLabel.isVisible = !isRecurringInvestment && params.showFilledText

            // A recurring investment shows the recurring icon in the theme tint, a description
            // built from the investment, and its next maturity date in short-date format where the
            // fill quantity would normally go.
            if (isRecurringInvestment) {
                val recurringRow = colItem
                ivStatus.setImageResource(ResourceIds.ic_recurring_investment)
                ivStatus.imageTintList = ColorStateList.valueOf(statusColor)
                val investment = recurringRow.investment
                tvDescription.text = RecurringInvText.buildRecInvDescription(investment)
                tvCurrentFill.text = ResUtils.getString(StringIds.recurring_next_date, DateUtils2.SHORT_DATE_FORMAT.format(recurringRow.investment.nextMaturityDate))

                // All connectors and the grouping line are hidden, and the method returns before
                // the spacer width or the separator margin are recomputed.
                connectorLevel1.isVisible = false
                statusIconConnectorTop.isVisible = false
                statusIconConnectorBottom.isVisible = false
                connectorLevel2.isVisible = false
                groupingLine.isVisible = false
                return
            }

            // A live row without an order stops here, after the filled label has been updated but
            // before any other view changes.
            val order = colItem.order ?: return

            // The description is highlighted according to the side code (a null side passes null).
            // If the order has an attached type, " X " is appended and handed to insertIconSpan
            // together with that type's icon and tint; otherwise the plain highlighted text is
            // used.
            tvDescription.text = SpannableStringBuilder(
                    OrderUiUtils.highlightMatches(
                            context,
                            StringUtils.notNull(colItem.description),
                            colItem.side()?.let { TradeAction.fromCode(it) }
                    )
            ).let { baseText ->
                order.attachedType?.let { attachedType ->
                    baseText.append(" X ")
                    OrderUiUtils.insertIconSpan(
                            baseText,
                            tvDescription.textSize.toInt(),
                            0.85f,
                            " X ",
                            attachedType.iconResId,
                            BaseUIUtil.contextThemeColor(tvDescription.context, ColorIds.attached_order_icon_tint),
                            tvDescription.context
                    )
                } ?: baseText
            }

            tvCurrentFill.text = colItem.quantityText

            // The indent grows with nesting depth: a sequence of 2 gives a spacer width of twice
            // child_order_indent, and sequence 0 gives width 0. With skipChildShift, the spacer
            // keeps its layout width.
            if (!params.skipChildShift) {
                spacer.updateLayoutParams {
                    width = colItem.sequence * ResUtils.getDimensionPixelSize(DimenRes.child_order_indent)
                }
            }

            OrderDisplayUtils.applyStatusIcon(ivStatus, colItem.statusColorHex)
            val groupInfo = order.parentOrder
            // When there is no parent order, this is null, and every "== true" check below is
            // false, so all four connectors are hidden.
            val connectorVisibility = groupInfo?.computeConnectorVisibility(colItem.sequence)

            // OCO orders show status icon connectors only when every grouping line is shown
            val oco = OrderDisplayUtils.isOcaOrder(order)

            // HIDE_ALL hides every connector whatever the group info says; the level connectors
            // need no further condition.
            connectorLevel1.isVisible = connectorVisibility?.showConnectorLevel1 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            connectorLevel2.isVisible = connectorVisibility?.showConnectorLevel2 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            // Under HIDE_GROUPING_LINE_ONLY, a non-OCA order still gets its status-icon
            // connectors, while an OCA order gets only the level connectors.
            statusIconConnectorTop.isVisible = connectorVisibility?.showStatusIconConnectorTop == true && (!oco || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            statusIconConnectorBottom.isVisible = connectorVisibility?.showStatusIconConnectorBottom == true && (!oco || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            // The grouping line is drawn only for OCA orders, and only when the level is SHOW_ALL.
            val showGroupingLine = OrderDisplayUtils.isOcaOrder(order) && params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL
            groupingLine.isVisible = showGroupingLine

            if (showGroupingLine) {
                val shapeBuilder = ShapeAppearanceModel.builder()
                // The first order in a group gets rounded top corners and a top margin of
                // grouping_line_vertical_margin. Middle orders keep square corners and 0 margins,
                // so the line runs unbroken between rows.
                val topPadding = groupInfo?.takeIf { it.isFirstInGroup }?.let {
                    shapeBuilder.setTopLeftCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.grouping_line_corner_radius))
                    shapeBuilder.setTopRightCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.grouping_line_corner_radius))
                    ResUtils.getDimensionPixelSize(DimenRes.grouping_line_vertical_margin)
                } ?: 0
                // A group with a single order is both first and last, so it gets all four corners
                // rounded and both margins.
                val bottomPadding = groupInfo?.takeIf { it.isLastOrderInGroup }?.let {
                    shapeBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.grouping_line_corner_radius))
                    shapeBuilder.setBottomRightCorner(CornerFamily.ROUNDED, ResUtils.getDimension(DimenRes.grouping_line_corner_radius))
                    ResUtils.getDimensionPixelSize(DimenRes.grouping_line_vertical_margin)
                } ?: 0

                groupingLine.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = topPadding
                    bottomMargin = bottomPadding
                }

                // A new drawable is built on every bind, because the corners differ between rows
                // that share this holder.
                groupingLine.background = MaterialShapeDrawable(shapeBuilder.build())
                // The tint comes from the order's top-level OCA group id, not its direct group.
                groupingLine.backgroundTintList = ColorStateList.valueOf(OrderDisplayUtils.getOcaGroupColor(order.topLevelOcaGroupId(), groupingLine.context))
            }

            // The separator's start inset is made of the row start margin (if it is included), the
            // child indent, and up to two indent steps of primary plus secondary.
            if (params.showSeparator) {
                separator.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    val startMargin = if (params.includeStartMargin) ResUtils.getDimensionPixelSize(DimenRes.row_start_margin) else 0
                    var baseMargin = startMargin + (colItem.sequence * ResUtils.getDimensionPixelSize(DimenRes.child_order_indent))
                    // An order with direct children gets both increments. For example, with
                    // sequence 1 the inset is indent + 2×(primary+secondary). A child that shows
                    // only the bottom connector gets one increment, and any other row gets none.
                    if (connectorVisibility?.showStatusIconConnectorBottom == true || groupInfo?.hasDirectChildren == true) {
                        baseMargin += ResUtils.getDimensionPixelSize(DimenRes.separator_indent_primary) + ResUtils.getDimensionPixelSize(DimenRes.separator_indent_secondary)
                    }
                    if (groupInfo?.hasDirectChildren == true) {
                        baseMargin += ResUtils.getDimensionPixelSize(DimenRes.separator_indent_primary) + ResUtils.getDimensionPixelSize(DimenRes.separator_indent_secondary)
                    }
                    marginStart = baseMargin
                }
            }
        }

        /**
         * The constructor defaults show every decoration and keep the start margin.
         */
        data class CompactOrderRowViewHolderParams(
                val includeStartMargin: Boolean = true,
                val skipChildShift: Boolean = false,
                val groupingLineVisibilityLevel: GroupingLineVisibilityLevel = GroupingLineVisibilityLevel.SHOW_ALL,
                val showFilledText: Boolean = true,
                val showSeparator: Boolean = true
        ) {
            /**
             * SHOW_ALL draws everything. HIDE_ALL hides all connectors and the grouping line.
             * HIDE_GROUPING_LINE_ONLY hides the grouping line and the status-icon connectors of
             * OCA orders.
             */
            enum class GroupingLineVisibilityLevel {
                SHOW_ALL, HIDE_ALL, HIDE_GROUPING_LINE_ONLY;
            }

            /**
             * defaults() differs from the constructor defaults: it drops the start margin and uses
             * HIDE_GROUPING_LINE_ONLY.
             */
            companion object Factory {
                @JvmStatic
                fun defaults(): CompactOrderRowViewHolderParams = CompactOrderRowViewHolderParams(
                        includeStartMargin = false,
                        groupingLineVisibilityLevel = GroupingLineVisibilityLevel.HIDE_GROUPING_LINE_ONLY
                )
            }
        }
    }
}
