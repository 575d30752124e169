/*
 * Renders a selector list in a RecyclerView, where each item is either an exchange row or a
 * footer, and the item's type id picks the view holder. Exchange rows show a label, a radio state,
 * position, price and size, all tinted with the side's theme color. A tap on the row or on the
 * radio container finds the holder's item in currentList and passes that item's id to the
 * ExchangeClickListener. The footer only sets up a side indicator. DiffUtil matches rows by id and
 * compares their contents with equals.
 */
package atws.activity.orders.ecselector

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.orders.ecselector.IEventContractMultiExchangeSelectorItem.ItemType.EXCHANGE
import atws.activity.orders.ecselector.IEventContractMultiExchangeSelectorItem.ItemType.FOOTER
import atws.app.R
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import app.marker.SideIndicator
import resources.StringResources
import text.StringHelper
import utils.OrderUiUtils
import utils.getItemForHolder
import utils.inflateView

internal class ExchangeSelectorAdapter(
    private val showPositionColumn: Boolean,
    private val side: AEventSide,
    private val listener: ExchangeClickListener,
    context: Context
) :
    ListAdapter<IEventContractMultiExchangeSelectorItem, ExchangeSelectorAdapter.SelectorViewHolder>(ExchangeSelectorAdapter.DiffCallback) {

    /**
     * Resolved once, when the adapter is built, from the side's theme attribute. Every
     * ExchangeViewHolder reads it through the inner-class link.
     */
    private val sideColor: Int = BaseUIUtil.getThemeColor(context, side.colorSideAttr)

    abstract class SelectorViewHolder(parent: ViewGroup, id: Int) :
        RecyclerView.ViewHolder(parent.inflateView(id))

    interface ExchangeClickListener {
        fun onExchangeSelected(id: String)
    }

    /**
     * Inner, so it can read the adapter's showPositionColumn, side, sideColor, listener and
     * currentList.
     */
    inner class ExchangeViewHolder(parent: ViewGroup) :
        SelectorViewHolder(parent, R.layout.ec_selectable_exchange_view_holder) {

        private val label = itemView.requireViewById<TextView>(R.id.tvLabel)
        private val radioButton = itemView.requireViewById<RadioButton>(R.id.rbSelected)
        private val positionText = itemView.requireViewById<TextView>(R.id.tvPosition)
        private val sideText = itemView.requireViewById<TextView>(R.id.tvSide)
        private val priceText = itemView.requireViewById<TextView>(R.id.tvPrice)
        private val sizeText = itemView.requireViewById<TextView>(R.id.tvSize)
        private val positionColumn = itemView.requireViewById<LinearLayout>(R.id.positionColumn)
        private val priceAndSizeColumn = itemView.requireViewById<LinearLayout>(R.id.priceAndSizeColumn)
        private val crownIcon = itemView.requireViewById<ImageView>(R.id.ivCrown)

        init {
            itemView.setOnClickListener(::onRowClick)
            // The row and the radio container both end up in notifySelected. The radio's checked
            // state is set only in bind, from item.isSelected, so the check mark changes when a
            // new list is submitted.
            itemView.requireViewById<FrameLayout>(R.id.rbContainer).setOnClickListener(::onRadioClick)

            positionColumn.visibility = if (showPositionColumn) View.VISIBLE else View.GONE

            // When the position column is gone, the price/size column's weight goes from 1 to 2,
            // so it takes up the freed space.
            val params = priceAndSizeColumn.layoutParams as LinearLayout.LayoutParams
            params.weight = if (showPositionColumn) 1.0f else 2.0f
            priceAndSizeColumn.layoutParams = params

            sideText.setTextColor(sideColor)
            priceText.setTextColor(sideColor)
            sizeText.setTextColor(sideColor)

            crownIcon.imageTintList = ColorStateList.valueOf(sideColor)
        }

        private fun onRowClick(view: View) {
            notifySelected()
        }

        private fun onRadioClick(view: View) {
            notifySelected()
        }

        fun bind(item: SelectableECExchangeItem) {
            label.text = item.label
            radioButton.isChecked = item.isSelected
            positionText.text = OrderUiUtils.helper.dashIfEmpty(item.position)
            // The side name appears only next to a non-empty position, so rows with no position
            // show a dash and no side text.
            sideText.text = if (StringHelper.isEmpty(item.position)) null else StringResources.getString(side.displayName)
            priceText.text = OrderUiUtils.helper.dashIfEmpty(item.price)
            // The size is shown with an "x " prefix, so a size of 5 reads "x 5" and a missing size
            // reads "x " plus the dash.
            sizeText.text = BaseUIUtil.wrapWithBidi("x " + OrderUiUtils.helper.dashIfEmpty(item.size))
            crownIcon.visibility = if (item.showSmartRoutingIcon) View.VISIBLE else View.GONE
        }

        /**
         * getItemForHolder is given the item class, and the listener is called only when a
         * non-null item comes back.
         */
        private fun notifySelected() {
            getItemForHolder(
                this@ExchangeViewHolder,
                currentList,
                SelectableECExchangeItem::class.java
            )?.let { item -> listener.onExchangeSelected(item.id) }
        }
    }

    /**
     * Binds no data. Its init gives the indicator the adapter's side and shows it only while the
     * crownIcon feature is enabled.
     */
    inner class FooterViewHolder(parent: ViewGroup) : SelectorViewHolder(
        parent = parent,
        id = R.layout.ec_selectable_exchange_footer_view_holder
    ) {
        init {
            itemView.requireViewById<View>(R.id.crownLegendViewHolder)
                .let { SideIndicator(it) }
                .apply { setSide(side) }
                .apply { setVisible(AllowedFeatures.crownIcon.isEnabled(true)) }
        }
    }

    /**
     * Two items are the same row when their ids match. Their contents match when the items are
     * equal by equals.
     */
    private object DiffCallback : DiffUtil.ItemCallback<IEventContractMultiExchangeSelectorItem>() {

        override fun areItemsTheSame(
            oldItem: IEventContractMultiExchangeSelectorItem,
            newItem: IEventContractMultiExchangeSelectorItem
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: IEventContractMultiExchangeSelectorItem,
            newItem: IEventContractMultiExchangeSelectorItem
        ): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * Only EXCHANGE items are bound, and the footer stays as its init left it. The cast relies on
     * getItemViewType sending EXCHANGE items to ExchangeViewHolder.
     */
    override fun onBindViewHolder(holder: SelectorViewHolder, position: Int) {
        val item = getItem(position)
        when (item.itemType) {
            EXCHANGE -> {
                (holder as ExchangeViewHolder).apply {
                    bind(item as SelectableECExchangeItem)
                }
            }

            else -> {}
        }
    }

    /**
     * Any view type other than the footer id also gets an ExchangeViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectorViewHolder {
        return when (viewType) {
            EXCHANGE.id -> ExchangeViewHolder(parent) as SelectorViewHolder
            FOOTER.id -> FooterViewHolder(parent) as SelectorViewHolder
            else -> ExchangeViewHolder(parent) as SelectorViewHolder
        }
    }

    /**
     * Returns the item type's id, which is the value onCreateViewHolder matches against
     * EXCHANGE.id and FOOTER.id.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemType.id
    }
}
