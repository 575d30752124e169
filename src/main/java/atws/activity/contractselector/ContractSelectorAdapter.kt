/*
 * Shows a list of selectable contracts, each row with a formatted symbol label, a company name and
 * a checkbox. Lists are applied through ListAdapter's diffing, so rows are always read from
 * currentList. Tapping a row or its checkbox sends only that row's id to
 * OnContractSelectedListener. The listener then owns the selection state, which comes back to this
 * adapter as a newly submitted list.
 */
package atws.activity.contractselector

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import callbacks.BalanceCallback
import app.decor.DividerDecoration
import resources.ResourceUtils.getDimen
import formatting.RecordTextFormatter
import utils.inflateView

class ContractSelectorAdapter(private val listener: OnContractSelectedListener, recyclerView: RecyclerView) : ListAdapter<IContractSelectorItem, RecyclerView.ViewHolder>(BalanceCallback.DIFF_CALLBACK) {

    /**
     * Built once from the RecyclerView's context and reused on every bind, so each row's label is
     * formatted the same way.
     */
    private val formatter = RecordTextFormatter(recyclerView.context)

    init {
        recyclerView.addItemDecoration(DividerDecoration(object : DividerDecoration.DividerProvider {

            // Read once when the provider is created, then returned for every position.
            val startInset = getDimen(R.dimen.nav_m)

            // currentList is read at draw time, so the divider follows the latest submitted list;
            // with 3 items, positions 0 and 1 get a divider and position 2 does not.
            override fun hasDividerAt(position: Int) = position != currentList.size - 1

            override fun getStartInset(position: Int): Int = startInset

            override fun getEndInset(position: Int): Int = 0

        }, recyclerView.context))
    }

    private fun bindItem(vh: BaseContractViewHolder, position: Int) {
        val item = currentList[position]
        // Only SELECTABLE_CONTRACT is handled here; the cast holds because onCreateViewHolder
        // produces a ContractViewHolder for every view type.
        when (item.itemType) {
            IContractSelectorItem.ItemType.SELECTABLE_CONTRACT -> (vh as ContractViewHolder).bind(item as SelectableContractItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseContractViewHolder = when (viewType) {
        // Unknown view types fall back to the same holder, so binding never meets a holder of
        // another class.
        IContractSelectorItem.ItemType.SELECTABLE_CONTRACT.id -> ContractViewHolder(parent)
        else -> ContractViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int = currentList[position].itemType.id

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindItem(holder as BaseContractViewHolder, position)

    abstract inner class BaseContractViewHolder(parent: ViewGroup, layoutRes: Int) : RecyclerView.ViewHolder(parent.inflateView(layoutRes))

    private inner class ContractViewHolder(parent: ViewGroup) : BaseContractViewHolder(parent, R.layout.selectable_contract_view_holder) {

        private val selectCheckBox: CheckBox = itemView.findViewById(R.id.cbSelected)

        private val primaryText: TextView = itemView.findViewById(R.id.tvPrimary)

        private val secondaryText: TextView = itemView.findViewById(R.id.tvSecondary)

        init {
            // Row and checkbox taps lead to the same listener call, so either one selects the
            // contract.
            itemView.setOnClickListener { onItemClicked(this, it) }
            selectCheckBox.setOnClickListener {
                onCheckClicked(this, it)
            }
        }

        fun bind(item: SelectableContractItem) = item.run {
            primaryText.text = formatter.format(symbol, BaseUIUtil.buildLabel(itemView.context, secType, exchange, null, null))
            secondaryText.text = companyName
            // Set from the item on every bind, so a recycled holder never keeps the check state of
            // the row it showed before.
            selectCheckBox.isChecked = isSelected
        }
    }

    interface OnContractSelectedListener {

        fun onItemSelected(id: String)
    }

    private fun onItemClicked(vh: ContractViewHolder, v: View) = vh.run {
        // A holder with NO_POSITION is not tied to an adapter row, for example while it is being
        // removed; the click is then ignored instead of indexing currentList with -1.
        bindingAdapterPosition.let { if (it != RecyclerView.NO_POSITION) listener.onItemSelected(currentList[it].id) }
    }

    private fun onCheckClicked(vh: ContractViewHolder, v: View) = vh.run {
        bindingAdapterPosition.let { if (it != RecyclerView.NO_POSITION) listener.onItemSelected(currentList[it].id) }

    }
}
