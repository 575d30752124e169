/*
 * Shows a bottom sheet listing every AlertsSortType and sends back the one the user taps. show()
 * puts the current sort key into the arguments. createContentView reads that key and gives it to
 * SortAdapter, which marks the matching row as activated. A tap goes from SortViewHolder through
 * the callback to onItemSelected, which posts the chosen key as a fragment result under RESULT_ID
 * on the parent fragment manager and dismisses the sheet.
 */
package atws.activity.alerts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class AlertsSortBottomSheet : TwsBottomSheetDialogFragment(){

    override fun getSubscriptionName() = TAG

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: SortAdapter
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = layoutInflater.inflate(R.layout.date_select_bottom_sheet, container, false)
        rootView.findViewById<TextView>(R.id.title).setText(R.string.SORT_BY)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        // A missing key becomes an empty string, which matches no entry's key, so no row is
        // marked.
        val preSelected = requireArguments().getString(SORT_TYPE_EXTRA) ?: ""
        adapter = SortAdapter(::onItemSelected, preSelected)
        adapter.submitList(AlertsSortType.entries)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        return rootView
    }



    fun onItemSelected(sortType: AlertsSortType) {
        val bundle = Bundle()
        bundle.putString(SORT_TYPE_EXTRA, sortType.key)
        // The chosen key travels under the same extra name used for the arguments; tapping
        // LEAST_RECENT sends the string "LEAST_RECENT".
        parentFragmentManager.setFragmentResult(RESULT_ID, bundle)
        dismiss()

    }


    companion object {
        private const val TAG = "AlertsSortBottomSheet"
        private const val SORT_TYPE_EXTRA = "${TAG}.SORT_TYPE_EXTRA"
        const val RESULT_ID = "$TAG.RESULT_ID"
        fun show(fragmentManager: FragmentManager, sortType: String) {
            AlertsSortBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(SORT_TYPE_EXTRA, sortType)
                }
            }.show(fragmentManager, TAG)
        }
    }

    class SortAdapter(private val onClickCallback: (AlertsSortType) -> Unit, val preSelected: String) :
        ListAdapter<AlertsSortType,SortViewHolder>(object : DiffUtil.ItemCallback<AlertsSortType>() {
            /**
             * Items are enum constants, so both checks reduce to plain equality.
             */
            override fun areItemsTheSame(oldItem: AlertsSortType, newItem: AlertsSortType) = oldItem == newItem
            override fun areContentsTheSame(oldItem: AlertsSortType, newItem: AlertsSortType) = oldItem == newItem
        }) {
        private var inflater: LayoutInflater? = null

        // A row is activated only when its key equals preSelected exactly, for example "STATUS"
        // for STATUS.
        private fun bindItem(holder: SortViewHolder, position: Int) = holder.bind(getItem(position), getItem(position).key == preSelected)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortViewHolder {
            // The inflater is made from the first parent's context and reused for later rows.
            val localInflater = inflater ?: parent.context.let { LayoutInflater.from(it) }.also { inflater = it }
            val itemView = localInflater.inflate(R.layout.selectable_item2, parent, false)
            return SortViewHolder(itemView, onClickCallback)

        }

        override fun onBindViewHolder(holder: SortViewHolder, position: Int) = bindItem(holder, position)

    }

    class SortViewHolder(itemView: View, val onClickCallback: (AlertsSortType) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.contentTextView)
        fun bind(item: AlertsSortType, preSelected: Boolean) {
            titleView.text = item.title()
            itemView.setOnClickListener { onItemClicked(this, item, it) }
            // Set on every bind, so a reused holder does not keep the mark of an earlier row.
            titleView.isActivated = preSelected

        }

        companion object {
            private fun onItemClicked(holder: SortViewHolder, type: AlertsSortType, v: View) {
                holder.onClickCallback(type)
            }
        }


    }


}
