/*
 * Shows ribbon elements in a RecyclerView, choosing one of three cell layouts for each item from
 * the element's type id. getItemViewType returns the id, onCreateViewHolder turns it into a holder
 * class, and bindRibbonElement casts the item to the element class that holder expects.
 * ListAdapter diffs each submitted list with RibbonElementDiffCallback. A regular cell that is not
 * already clickable gets a click listener that asks the RibbonListener to toggle the ribbon.
 */
package atws.activity.account

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import atws.app.R
import atws.shared.util.BaseUIUtil

import utils.OrderUiUtils

class PortfolioRibbonAdapter(context: Context,
                             private val listener: RibbonListener) :
        ListAdapter<IRibbonElement, RecyclerView.ViewHolder>(RibbonElementDiffCallback) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only empty or whitespace-only text counts as blank: "  " is shown as "-", while " 12 " keeps
     * its spaces.
     */
    private fun String.dashIfBlank(): String = if (trim().isEmpty()) "-" else this

    private fun bindRibbonElement(holder: RibbonViewHolder, position: Int) {
        val element = getItem(position)
        // Each cast depends on getItemViewType and onCreateViewHolder pairing an element type with
        // its holder; an element of another class reaching a holder would throw
        // ClassCastException.
        when (holder) {
            is FundsOnHoldViewHolder -> holder.bind(element as RibbonFundsOnHoldElement)
            is RibbonCellViewHolder -> holder.bind(element as RibbonElement)
            is NlvAndPnlViewHolder -> holder.bind(element as RibbonNlvAndPnlMetricsElement)
        }
    }

    /**
     * Unknown type ids fall back to the regular cell, whose bind then casts the element to
     * RibbonElement.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RibbonViewHolder = when (viewType) {
        IRibbonElement.RibbonElementType.REGULAR.id -> RibbonCellViewHolder(parent)
        IRibbonElement.RibbonElementType.FUNDS_ON_HOLD.id -> FundsOnHoldViewHolder(parent)
        IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS.id -> NlvAndPnlViewHolder(parent)
        else -> RibbonCellViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int = currentList[position].ribbonElementType.id

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindRibbonElement(
        holder as RibbonViewHolder,
        position
    )

    /**
     * Inflated with attachToRoot false so that the RecyclerView attaches the view itself; the
     * class is inner so it can reach the adapter's inflater.
     */
    abstract inner class RibbonViewHolder(parent: ViewGroup, layoutResId: Int): RecyclerView.ViewHolder(
            inflater.inflate(layoutResId, parent, false)
    )

    interface RibbonListener {
        fun onToggleRequested()
    }

    inner class RibbonCellViewHolder(parent: ViewGroup) : RibbonViewHolder(parent, R.layout.portfolio_ribbon_cell) {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val complianceIcon = itemView.findViewById<ImageView>(R.id.ivComplianceAnnotation)
        private val value = itemView.findViewById<TextView>(R.id.tvValue)

        fun bind(ribbonElement: RibbonElement) {
            // A placeholder keeps its slot in the layout but is fully transparent.
            itemView.alpha = if (ribbonElement.isPlaceHolder) 0f else 1f
            label.text = ribbonElement.portfolioRibbonData.label
            value.text = ribbonElement.value.dashIfBlank()

            OrderUiUtils.bindAccountButton(complianceIcon, itemView, ribbonElement.accountAnnotateData)
            // isClickable comes from the layout or from an earlier bind of this recycled view,
            // because the branch below sets it to true.
            val isEnabled = itemView.isClickable && !ribbonElement.isPlaceHolder
            // Enabled cells get the theme's selectableItemBackground drawable; other cells get no
            // background.
            itemView.background = if (isEnabled) AppCompatResources.getDrawable(
                    itemView.context,
                    BaseUIUtil.getThemeResourceId(itemView.context, R.attr.selectableItemBackground)
            ) else null
            // a cell that is not clickable yet becomes clickable and toggles the ribbon
            if (!isEnabled) {
                // The view stays clickable for later binds, so the next non-placeholder element
                // bound here counts as enabled. A placeholder is never enabled, so it reaches this
                // branch on every bind and still toggles when clicked, even though it is
                // transparent.
                itemView.isClickable = true
                itemView.setOnClickListener { listener.onToggleRequested() }
            }
        }
    }

    inner class FundsOnHoldViewHolder(parent: ViewGroup) : RibbonViewHolder(parent, R.layout.portfolio_ribbon_funds_on_hold_cell) {
        private val complianceIcon = itemView.findViewById<ImageView>(R.id.ivComplianceAnnotation)
        private val value = itemView.findViewById<TextView>(R.id.tvValue)

        fun bind(ribbonElement: RibbonFundsOnHoldElement) {
            value.text = ribbonElement.value.dashIfBlank()
            OrderUiUtils.bindAccountButton(complianceIcon, itemView, ribbonElement.accountAnnotateData)
        }
    }

    inner class NlvAndPnlViewHolder(parent: ViewGroup) : RibbonViewHolder(
            parent,R.layout.portfolio_ribbon_nlv_and_pnl_list_element) {
        private val nlvContainer = itemView.findViewById<ViewGroup>(R.id.nlvContainer)
        private val nlvValue = itemView.findViewById<TextView>(R.id.tvNLV)
        private val nlvDetailsIcon = itemView.findViewById<ImageView>(R.id.ivNLVDetails)
        private val dailyPnlAndPerc = itemView.findViewById<TextView>(R.id.tvDailyPnlAndPerc)
        private val unrealizedValue = itemView.findViewById<TextView>(R.id.tvUnrealizedValue)
        private val realizedValue = itemView.findViewById<TextView>(R.id.tvRealizedValue)

        private fun requestNlvValueLayout() {
            nlvValue.requestLayout()
        }

        fun bind(ribbonElement: RibbonNlvAndPnlMetricsElement) {

            nlvValue.text = ribbonElement.nlvValue
            // Posting runs requestLayout from the view's message queue after this bind returns, so
            // the new text is measured again.
            nlvValue.post { requestNlvValueLayout() }
            // The details icon is bound against nlvContainer rather than the whole item view.
            OrderUiUtils.bindAccountButton(
                nlvDetailsIcon,
                nlvContainer,
                ribbonElement.nlvAccountAnnotateData
            )

            // The daily P&L and its percentage are combined into a single span.
            dailyPnlAndPerc.text = OrderUiUtils.buildPriceSpan(
                itemView.context,
                ribbonElement.dailyPnlValue,
                ribbonElement.dailyPnlPercValue
            )

            realizedValue.text = ribbonElement.realizedPnlPercValue.dashIfBlank()
            // The colour is taken from the raw value, not from the dash shown when that value is
            // blank.
            realizedValue.setTextColor(BaseUIUtil.getColorByString(ribbonElement.realizedPnlPercValue, itemView.context))

            unrealizedValue.text = ribbonElement.unrealizedPnlPercValue.dashIfBlank()
            unrealizedValue.setTextColor(BaseUIUtil.getColorByString(ribbonElement.unrealizedPnlPercValue, itemView.context))
        }
    }
}
