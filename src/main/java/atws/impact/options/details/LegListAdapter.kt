/*
 * Backs the leg list of the option details bottom sheet. setLegs replaces the list wholesale. Each
 * row shows a BUY or SELL label colored by mode, the size and leg description, and the ask or bid
 * price. In non-compact mode, the delete, plus and minus buttons call back into the adapter with
 * the holder's binding position. The adapter first changes its list or the leg size, then reports
 * the change through the constructor listeners, and last notifies the affected item. Compact mode
 * hides these controls, so rows change only through setLegs and notifyLegChanged.
 */
package atws.impact.options.details

import resources.StringResources
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ComboContract
import atws.app.R
import atws.impact.options.ImpactOptionChainSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import control.TradeAction
import utils.inflateView

/**
 * The list of option legs shown in the option details bottom sheet.
 */
class LegListAdapter(
    private val compact: Boolean,
    private val m_onDeleteLegClickedListener: (contractKey: String) -> Unit,
    private val m_onLegSizeChangeListener: (contract: ComboContract, newSize: Int) -> Unit
) : RecyclerView.Adapter<LegListAdapter.LegViewHolder>() {

    /**
     * setLegs copies the caller's entries into this list, but the LegItem objects are shared, so
     * size changes made here are visible to the caller's items.
     */
    private val legs = mutableListOf<LegItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LegViewHolder {
        return LegViewHolder(this, parent)
    }

    override fun getItemCount(): Int = legs.size

    override fun onBindViewHolder(holder: LegViewHolder, position: Int) {
        holder.bind(legs[position])
    }

    private fun removeLeg(position: Int) {
        // The leg leaves the list before the listener runs; the listener receives the conidExch
        // key, not the ComboContract.
        val contract = legs.removeAt(position).record.conidExch()
        m_onDeleteLegClickedListener(contract)
        notifyItemRemoved(position)
    }

    private fun decreaseLegSize(position: Int) {
        val leg = legs[position]
        // Size never drops below 1: minus at size 1 changes nothing and fires no callback.
        if (leg.size > 1) {
            leg.size -= 1
            m_onLegSizeChangeListener(leg.record.conidExchObj(), leg.size)
            notifyItemChanged(position)
        }
    }

    private fun increaseLegSize(position: Int) {
        val leg = legs[position]
        // Size has no upper bound here.
        leg.size += 1
        m_onLegSizeChangeListener(leg.record.conidExchObj(), leg.size)
        notifyItemChanged(position)
    }

    fun setLegs(legs: List<LegItem>) {
        this.legs.clear()
        this.legs.addAll(legs)
        notifyDataSetChanged()
    }

    /**
     * Notify this leg's binding.
     */
    fun notifyLegChanged(record: Record) {
        // Matches by Record equality and refreshes only the first matching row; if nothing
        // matches, nothing is notified.
        for (i in legs.indices) {
            if (legs[i].record == record) {
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * A single leg with its trade mode and size.
     */
    class LegItem(
        val record: Record,
        val mode: ImpactOptionChainSubscription.Mode,
        var size: Int
    )

    /**
     * A view holder for a single leg.
     */
    class LegViewHolder(adapter: LegListAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflateView(R.layout.impact_option_details_bottom_sheet_leg_row)
    ) {
        private val deleteButton: ImageView = itemView.findViewById(R.id.delete_leg)
        private val description: TextView = itemView.findViewById(R.id.leg_description)
        private val price: TextView = itemView.findViewById(R.id.leg_price)
        private val plusMinusContainer: View = itemView.findViewById(R.id.impact_plus_minus_container)
        private val plusButton: View = plusMinusContainer.findViewById(R.id.size_plus)
        private val minusButton: View = plusMinusContainer.findViewById(R.id.size_minus)

        init {
            // In compact mode no click listeners are attached, so the adapter's mutating methods
            // are never reached from this row.
            if (adapter.compact) {
                deleteButton.visibility = View.GONE
                plusMinusContainer.visibility = View.GONE
                description.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    marginStart = StringResources.getDimen(R.dimen.impact_m)
                }
            } else {
                deleteButton.setOnClickListener {
                    // The position is NO_POSITION while the row is being removed or laid out; the
                    // click is then ignored instead of touching a wrong index.
                    bindingAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
                        ?.let(adapter::removeLeg)
                }
                plusButton.setOnClickListener {
                    bindingAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
                        ?.let(adapter::increaseLegSize)
                }
                minusButton.setOnClickListener {
                    bindingAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
                        ?.let(adapter::decreaseLegSize)
                }
            }
        }

        fun bind(leg: LegItem) {
            val label: String
            val color: Int
            val priceText: String
            val priceBackground: Int
            // Any mode other than BUY is shown as a sell, with the bid price and the red theme
            // color.
            if (leg.mode == ImpactOptionChainSubscription.Mode.BUY) {
                label = TradeAction.BUY.name()
                color = BaseUIUtil.getThemeColorForView(description, R.attr.impact_blue_or_accent)
                priceText = leg.record.askPrice
                priceBackground = R.drawable.impact_bubble_ask
            } else {
                label = TradeAction.SELL.name()
                color = BaseUIUtil.getThemeColorForView(description, R.attr.impact_red)
                priceText = leg.record.bidPrice
                priceBackground = R.drawable.impact_bubble_bid
            }

            val styledLabel = SpannableString(label)
            styledLabel.setSpan(ForegroundColorSpan(color), 0, styledLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val size = leg.size
            // Size 2 with description "X" gives "2 X"; a null description leaves "2 " with a
            // trailing space.
            val details = "$size ${leg.record.legDescription ?: ""}"
            description.text = TextUtils.concat(styledLabel, " ", details)

            val formattedPrice: CharSequence = OrderDisplayUtil.combineValueAndCurrency(priceText, leg.record.currency)
            price.text = formattedPrice
            // The price row is hidden when the combined value and currency text comes back empty.
            price.visibility = if (formattedPrice.isNotEmpty()) View.VISIBLE else View.GONE
            price.setBackgroundResource(priceBackground)
            price.setTextColor(color)
        }
    }
}
