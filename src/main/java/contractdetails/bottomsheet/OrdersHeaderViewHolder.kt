/*
 * Adapts the shared bottom-sheet header view for the contract details 3 layout by supplying its
 * layout, order row layout, order row presenter and orders title, with the side badge turned off.
 * createView inflates through the base class, then looks up the order counter and P&L text views
 * and hides P&L at first. The bind methods update these views only once they have been found, so
 * calls made before createView do nothing.
 */
package contractdetails.bottomsheet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.ContractSnapshot
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.CountSummary
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode.OPPOSITE_POSITION
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode.PARTITIONED_POSITION
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode.POSITION
import atws.activity.contractdetails.ContractDetailsPnLMode
import atws.activity.contractdetails4.BottomSheetToHeaderView
import atws.activity.contractdetails4.BottomSheetToHeaderView.ItemClickListener
import atws.app.R
import localization.ResourceStrings

class OrdersHeaderViewHolder(parentFragment: Fragment, listener: ItemClickListener) :
    BottomSheetToHeaderView(parentFragment, listener) {

    override fun getLayoutResId() = R.layout.contract_details_3_bottom_sheet_header
    override fun shouldShowSideBadge() = false
    override fun getOrderRowLayoutId() = R.layout.impact_hsbc_order_row
    override fun createOrderRowPresenter(view: View): OrderRowHolder {
        return OrderRowHolder(view, false, null, null, true)
    }

    override fun getOrdersTitle() = ResourceStrings.getString(R.string.ORDERS_SLASH_TRADES)
    /**
     * Both stay null until createView runs, and also if the layout lacks the matching id.
     */
    private var orderCounterView: TextView? = null
    private var pnlView: TextView? = null

    override fun bindOrderSummary(
        mode: TitleMode?,
        countSummary: CountSummary?
    ) {
        // A null summary counts as zero, which hides the counter; for example, a relatedCount of 3
        // makes it visible with the text "3".
        orderCounterView?.let { tv ->
            val relatedCount = countSummary?.relatedCount ?: 0
            tv.visibility = if (relatedCount > 0) View.VISIBLE else View.GONE
            tv.text = countSummary?.relatedCount.toString()
        }
    }

    override fun bindPositionData(
        mode: TitleMode?,
        contractSnapshot: ContractSnapshot?,
        pnlMode: ContractDetailsPnLMode?
    ) {
        // P&L is shown only for the three position title modes; any other mode, null included,
        // hides it.
        pnlView?.let { tv ->
            val supportedMode = when (mode) {
                POSITION,
                PARTITIONED_POSITION,
                OPPOSITE_POSITION-> true
                else -> false
            }
            tv.visibility = if (supportedMode) View.VISIBLE else View.GONE
            // Without a snapshot the text is left as it was, and only the visibility changes.
            if (contractSnapshot != null) {
                tv.text = BottomSheetToHeaderView.formatPnl(contractSnapshot, tv.context, false)
            }
        }
    }

    override fun createView(parent: ViewGroup): View {
        val view = super.createView(parent)

        orderCounterView = view.findViewById(R.id.order_counter)
        // Starts hidden until bindPositionData decides whether the current mode supports P&L.
        pnlView = view.findViewById<TextView?>(R.id.pnl)
            ?.apply { visibility = View.GONE }
        return view
    }
}
