/*
 * Each row's type value picks one of four layouts and holders, and onBindViewHolder fills the
 * holder from the row item. The header row takes its text from the currently selected account at
 * bind time, not from its item, and shows an empty string when no account is selected. A show-more
 * row flips its own expanded flag on click and passes the section index and its own position to
 * the fragment's updateSectionRows, which adds or removes that section's hidden entries. The
 * adapter itself then refreshes only the show-more row.
 */
package atws.impact.account.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import control.Control
import java.util.LinkedList

/**
 * The rows of the account details screen: the account on top, then per section its title, its
 * entries and, for sections with more entries, a row that shows or hides them.
 */
internal class AccountDetailsAdapter(
    private val fragment: AccountDetailsFragment,
    var rows: MutableList<AccountDetailsItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A new empty list is assigned rather than the current one being emptied, so a list the caller
     * handed in keeps its items; the whole list is then redrawn.
     */
    fun clear() {
        rows = LinkedList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * onCreateViewHolder branches on this value, so every row type in use needs a branch there;
     * any other value throws IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            AccountDetailsItem.Type.HEADER.value ->
                TextHolder(inflater.inflate(R.layout.impact_account_details_header_row, parent, false))
            AccountDetailsItem.Type.SECTION_HEADER.value ->
                TextHolder(inflater.inflate(R.layout.impact_account_details_section_row, parent, false))
            AccountDetailsItem.Type.DATA_ROW.value ->
                DataHolder(inflater.inflate(R.layout.impact_account_details_data_row, parent, false))
            AccountDetailsItem.Type.SHOW_MORE.value ->
                ShowMoreHolder(inflater.inflate(R.layout.impact_account_details_show_more_row, parent, false))
            else -> throw IllegalArgumentException("Unknown account details row type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only while each item class sits in a row whose type value chose the
        // matching holder in onCreateViewHolder; a mismatch fails here with ClassCastException.
        when (val item = rows[position]) {
            is AccountDetailsItem.HeaderItem -> (holder as TextHolder).text.text = Control.getInstance().selectedAccount()?.accountId ?: ""
            is AccountDetailsItem.SectionHeaderItem -> (holder as TextHolder).text.text = item.title
            is AccountDetailsItem.DataRow -> (holder as DataHolder).bind(item)
            is AccountDetailsItem.ShowMoreItem -> (holder as ShowMoreHolder).bind(item)
        }
    }

    class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.title)
    }

    class DataHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val value: TextView = view.findViewById(R.id.value)
        /**
         * Nullable: a data row layout without bottom_divider just skips the divider toggle.
         */
        private val divider: View? = view.findViewById(R.id.bottom_divider)

        fun bind(row: AccountDetailsItem.DataRow) {
            name.text = row.name
            value.text = row.value
            // the last entry of a section has no divider under it
            divider?.visibility = if (row.last) View.GONE else View.VISIBLE
        }
    }

    /**
     * Inner, so the click handler can reach the adapter's fragment, rows and notifyItemChanged.
     */
    inner class ShowMoreHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.title)

        fun bind(item: AccountDetailsItem.ShowMoreItem) {
            text.setText(if (item.expanded) R.string.SHOW_LESS else R.string.SHOW_MORE)
            itemView.setOnClickListener {
                // NO_POSITION means the row is no longer bound to a place in the adapter; such
                // clicks are ignored, so the expanded flag and the section's rows stay in step.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    item.expanded = !item.expanded
                    // The hidden entries go in just before this row, or come out from there.
                    fragment.updateSectionRows(item.expanded, item.sectionIndex, position)
                    // The index is looked up again after the update because entries inserted
                    // before this row move it: with 3 entries added ahead of a row at position 10
                    // it ends up at 13.
                    notifyItemChanged(rows.indexOf(item))
                }
            }
        }
    }
}
