/*
 * Renders the transfers page rows in a RecyclerView, picking one of two layouts per row from the
 * item's itemType id: a top-actions row with up to two side-by-side buttons, or a general row with
 * a single button. The whole list is swapped through submitItems, and each holder's bind casts the
 * item to the row class its layout expects. Taps go back through the constructor callback with the
 * button last bound to the tapped view. Holders keep that button in a field instead of reading the
 * list when a click arrives.
 */
package atws.activity.transfers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import atws.app.R

class TransfersButtonsAdapter(private val onItemClick: (TransfersButton) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ITransfersPageItem> = emptyList()

    /**
     * The view type is the itemType id, so onCreateViewHolder can compare it against TOP_ACTION to
     * choose a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].itemType.id
    }

    /**
     * Every view type other than the TOP_ACTION id gets the general layout, so any new item type
     * lands in GeneralButtonViewHolder and must be a TransfersActionItem to survive its cast.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransfersViewHolder =
        if (viewType == ITransfersPageItem.ItemType.TOP_ACTION.id) {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.transfers_row_top_actions, parent, false)
            TopActionsViewHolder(layoutView)
        } else {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.transfers_row_general, parent, false)
            GeneralButtonViewHolder(layoutView)
        }

    /**
     * Keeps the passed list itself and rebinds every row with no diffing, so even a one-item
     * change redraws the whole list.
     */
    fun submitItems(newItems: List<ITransfersPageItem>) {
        this.items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates TransfersViewHolder
        // subclasses.
        bindHolder(holder as TransfersViewHolder, position)
    }

    private fun bindHolder(holder: TransfersViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class GeneralButtonViewHolder(itemView: View) : TransfersViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        private val iconView: ImageView = itemView.findViewById(R.id.ivIcon)
        /**
         * Set on each bind so the listener installed once in init reports whatever button the
         * recycled view shows now; while still null, clicks are ignored.
         */
        private var item: TransfersButton? = null
        
        init {
            itemView.setOnClickListener {
                item?.let { onItemClick(it) }
            }
        }

        override fun bind(transfersItem: ITransfersPageItem) {
            // Throws ClassCastException if an item that is not TOP_ACTION is not a
            // TransfersActionItem.
            val row = transfersItem as TransfersActionItem
            item = row.button
            val icon = AppCompatResources.getDrawable(itemView.context, row.button.iconResId)
            titleView.text = row.button.primaryTitle
            iconView.setImageDrawable(icon)
        }
    }

    inner class TopActionsViewHolder(itemView: View) : TransfersViewHolder(itemView) {

        /**
         * Separates the two containers and is only shown when both buttons are present.
         */
        private val buttonSpacer : Space = itemView.findViewById(R.id.buttonSpacer)
        private val depositContainer : View = itemView.findViewById(R.id.depositContainer)
        private val withdrawContainer : View = itemView.findViewById(R.id.withdrawContainer)
        private val depositTitle : TextView = depositContainer.findViewById(R.id.tvTitle)
        private val withdrawTitle : TextView = withdrawContainer.findViewById(R.id.tvTitle)
        private val depositIcon : ImageView = depositContainer.findViewById(R.id.ivIcon)
        private val withdrawIcon: ImageView = withdrawContainer.findViewById(R.id.ivIcon)

        private var depositItem: TransfersButton? = null
        private var withdrawItem: TransfersButton? = null

        init {
            depositContainer.setOnClickListener {
                depositItem?.let { onItemClick(it) }
            }

            withdrawContainer.setOnClickListener {
                withdrawItem?.let { onItemClick(it) }
            }
        }

        override fun bind(transfersItem: ITransfersPageItem) {
            val row = transfersItem as TransfersTopActionsRow
            // Example: a deposit button with a null withdraw button gives a GONE spacer, a visible
            // deposit container and a hidden withdraw container.
            buttonSpacer.visibility =
                if (row.depositButton == null || row.withdrawButton == null) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            // Reset before the conditional fill because holders are recycled. Without it, a row
            // lacking a deposit button would keep the previous row's button visible and clickable.
            depositItem = null
            depositContainer.visibility = View.GONE
            row.depositButton?.let { depositButton ->
                this.depositItem = depositButton
                depositIcon.setImageDrawable(
                    AppCompatResources.getDrawable(
                        itemView.context,
                        depositButton.iconResId
                    )
                )
                depositTitle.text = depositButton.primaryTitle
                depositContainer.visibility = View.VISIBLE
            }
            // Same reset for the withdraw side, for the same recycling reason.
            withdrawItem = null
            withdrawContainer.visibility = View.GONE
            row.withdrawButton?.let { withdrawButton ->
                this.withdrawItem = withdrawButton
                withdrawIcon.setImageDrawable(
                    AppCompatResources.getDrawable(
                        itemView.context,
                        withdrawButton.iconResId
                    )
                )
                withdrawTitle.text = withdrawButton.primaryTitle
                withdrawContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Common base so the adapter can bind any row without knowing its concrete holder.
     */
    abstract class TransfersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(transfersItem: ITransfersPageItem)
    }

}
