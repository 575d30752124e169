/*
 * Renders the bottom sheet header: position figures (P&L, unrealized P&L, average price, market
 * value) plus a summary of filled and open orders with inline icons. It builds on
 * BottomSheetToHeaderView, which provides the view model, the layout hooks and the order rows.
 * createView must run first, because it finds the child views, hides them all, wires the P&L panel
 * click and starts observing the P&L mode; the bind methods skip any view that was not found.
 * Tapping the P&L panel inverts the mode, writes it to the view model and to user storage. The
 * observer then records the new mode and rebinds position data from the view model's current
 * values.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.ContractSnapshot
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.CountSummary
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.activity.contractdetails.ContractDetailsPnLMode
import atws.activity.contractdetails.PnLFormatter
import atws.activity.orders.CompactOrderRowColumn
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.BaseUIUtil

import app.logging.StringUtils
import resources.Localization

import utils.OrderUiUtils

class OrderRowHeaderHolder(parentFragment: Fragment, listener: BottomSheetToHeaderView.ItemClickListener) : BottomSheetToHeaderView(parentFragment, listener) {

    private var pnlPanel: View? = null
    private var pnlView: TextView? = null
    private var upnlView: TextView? = null
    private var avgPriceView: AdjustableTextView? = null
    private var ordersView: TextView? = null
    private var orderIndicator: ImageView? = null
    private var marketValueView: TextView? = null

    override fun getLayoutResId(): Int = R.layout.contract_details_4_bottom_sheet_header
    override fun getOrderRowLayoutId(): Int = R.layout.contract_details_4_order_row
    override fun shouldShowSideBadge(): Boolean = true
    override fun getOrdersTitle(): String = Localization.getString(R.string.ORDERS)

    /**
     * Holds the last mode seen by the observer, and onPnlClicked inverts this value. It stays
     * ABSOLUTE until the first value is observed.
     */
    private var pnlMode: ContractDetailsPnLMode = ContractDetailsPnLMode.ABSOLUTE

    override fun bindOrderSummary(mode: TitleMode?, summary: BottomSheetToHeaderViewModel.CountSummary?) {
        // A null summary leaves the orders text and the indicator exactly as they were.
        if (summary == null) return
        // In RELATED_POSITIONS or ORDERS mode the counts are shown as text; in any other mode only
        // the indicator icon may appear.
        val isRelatedOrders: Boolean = mode == TitleMode.RELATED_POSITIONS || mode == TitleMode.ORDERS
        ordersView?.let { view ->
            view.visibility = if (isRelatedOrders && summary.ordersCount > 0) View.VISIBLE else View.GONE
            // The text is filled in even when the view is hidden, so it is already current when
            // the mode later shows it.
            setFilledOpenText(summary, view)
        }

        orderIndicator?.let { ind ->
            if (isRelatedOrders || summary.partitionCount + summary.relatedCount <= 0) {
                ind.visibility = View.GONE
            } else {
                ind.visibility = View.VISIBLE
                val filledOnly = summary.relatedCount < 1
                ind.setImageResource(getIndicatorIcon(filledOnly))
                ind.imageTintList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(ind.context, R.attr.primary_text))
            }
        }
    }

    private fun onPnlClicked(unused: View) {
        val mode = pnlMode.inverse()
        viewModel.pnLModeData.value = mode
        // The storage call is skipped when no UserPersistentStorage instance exists, so the mode
        // then changes only for this view model.
        UserPersistentStorage.instance()?.setPnlMode(mode.persistValue())
    }

    private fun onPnlModeChanged(mode: ContractDetailsPnLMode) {
        pnlMode = mode
        // Rebinding reads titleMode, positionMktData and pnLModeData from the view model, so the
        // P&L texts reflect the mode now stored there.
        bindPositionData(viewModel.titleMode.value, viewModel.positionMktData.value, viewModel.pnLModeData.value)
    }

    override fun bindPositionData(titleMode: TitleMode?, snapshot: ContractSnapshot?, pnlMode: ContractDetailsPnLMode?) {
        // Nothing is bound until createView has found the P&L view, because its context gates the
        // whole method.
        pnlView?.context?.let { context ->
            val isPos: Boolean = titleMode?.showMarketData() ?: false
            pnlPanel?.visibility = if (isPos) View.VISIBLE else View.GONE
            avgPriceView?.visibility = if (isPos) View.VISIBLE else View.GONE
            marketValueView?.visibility = if (isPos) View.VISIBLE else View.GONE

            if (snapshot != null) {
                // Without a mode the two P&L texts keep their old values, but average price and
                // market value are still refreshed.
                if (pnlMode != null) {
                    pnlView?.text = PnLFormatter.formatPnLText(context, snapshot.description, snapshot.getViewModel().getPnl(),
                            snapshot.getViewModel().getPnlPercent(), pnlMode, snapshot.getBaseValue(), snapshot.getFlag())
                    upnlView?.text = PnLFormatter.formatReversedPnLText(context, null, snapshot.getViewModel().getUnrealizedPnl(),
                            snapshot.getViewModel().getUnrealizedPnlPercent(), pnlMode, snapshot.getBaseValue(), snapshot.getFlag())
                }

                avgPriceView?.let { view ->
                    val avgPriceVal = snapshot.getViewModel().getAvgPrice()
                    // The base text size is computed from the price string and the snapshot
                    // padding, so a long price can be shrunk to fit its column.
                    val mTextSize = ColumnDrawHelper.calcTextSize(avgPriceVal, snapshot.getPadding())
                    view.setBaseTextSize(mTextSize)
                    view.text = Localization.getString(R.string.AVG_PRICE) + ": " + StringUtils.notNull(avgPriceVal)
                }

                val mktValStr: CharSequence = OrderUiUtils.formatPriceText(snapshot.description, snapshot.getViewModel().getMarketValue())
                // An empty formatted value clears the text rather than showing "()"; for example,
                // 1,234.00 is shown as (1,234.00).
                marketValueView?.text = if (StringUtils.isEmpty(mktValStr)) "" else "($mktValStr)"
            }
        }
    }

    override fun createOrderRowPresenter(view: View) = CompactOrderRowColumn.CompactOrderRowViewHolder(
            view,
            CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams())

    private fun createTintedIcon(context: Context, textView: TextView, icon: Int, color: Int): ImageSpan? {
        // The `!!` throws if the drawable resource cannot be loaded.
        val drawable = AppCompatResources.getDrawable(context, icon)!!
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(context, color))

        // The icon is a square the size of the text, so 42 px text gives 42×42 bounds, drawn on
        // the text baseline.
        val baselineTextSizePx = textView.textSize.toInt()
        drawable.setBounds(0, 0, baselineTextSizePx, baselineTextSizePx)
        return ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
    }

    private fun getIndicatorIcon(filledOnly: Boolean) =
            if (filledOnly) R.drawable.ic_checked_cropped else R.drawable.ic_orders_pending_cropped

    private fun setFilledOpenText(b: CountSummary, view: TextView) {
        // relatedCount is shown as the open count and partitionCount as the filled count.
        val open = b.relatedCount
        val filled = b.partitionCount

        // The three-character markers are placeholders that are later covered by icons; filled 2
        // and open 1 give "[1] 2 FILLED [2] 1 OPEN" with localized words, and 0 and 0 give an
        // empty string.
        val spanned = when {
            filled > 0 && open > 0 -> "[1] $filled ${Localization.getString(R.string.FILLED_)} [2] $open ${Localization.getString(R.string.OPEN)}"
            filled > 0 -> "[1] $filled ${Localization.getString(R.string.FILLED_)}"
            open > 0 -> "[2] $open ${Localization.getString(R.string.OPEN)}"
            else -> ""
        }

        // openIndicatorIdx finds the "[1]" marker, which precedes the filled count and gets the
        // checked icon; filledIndicatorIdx finds "[2]", which precedes the open count and gets the
        // pending icon.
        val openIndicatorIdx = spanned.indexOf("[1]")
        val filledIndicatorIdx = spanned.indexOf("[2]")

        if (openIndicatorIdx > -1 || filledIndicatorIdx > -1) {
            val result: Spannable = SpannableString(spanned)
            if (openIndicatorIdx > -1) {
                // The span covers exactly the three marker characters, so the icon replaces them
                // while the counts and words stay as text.
                result.setSpan(createTintedIcon(
                        view.context, view, getIndicatorIcon(true),
                        R.attr.primary_text), openIndicatorIdx, openIndicatorIdx + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (filledIndicatorIdx > -1) {
                result.setSpan(createTintedIcon(
                        view.context, view, getIndicatorIcon(false),
                        R.attr.primary_text), filledIndicatorIdx, filledIndicatorIdx + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            view.text = result
        } else {
            view.text = spanned
        }
    }

    override fun createView(parent: ViewGroup): View {
        val rootView = super.createView(parent)
        pnlPanel = rootView.findViewById(R.id.pnl_panel)
        pnlView = rootView.findViewById(R.id.pnl)
        upnlView = rootView.findViewById(R.id.upnl)
        avgPriceView = rootView.findViewById(R.id.avg_price)
        ordersView = rootView.findViewById(R.id.orders)
        orderIndicator = rootView.findViewById(R.id.order_indicator)
        marketValueView = rootView.findViewById(R.id.mkt_value)

        pnlPanel?.visibility = View.GONE
        avgPriceView?.visibility = View.GONE
        ordersView?.visibility = View.GONE
        orderIndicator?.visibility = View.GONE
        marketValueView?.visibility = View.GONE

        pnlPanel?.setOnClickListener { view -> onPnlClicked(view) }

        // Binding the observer to the fragment's view lifecycle lets LiveData drop it when that
        // view is destroyed, so a recreated view does not pile up observers.
        viewModel.pnLModeData.observe(parentFragment.viewLifecycleOwner, {
            mode -> onPnlModeChanged(mode)
        })

        return rootView
    }
}
