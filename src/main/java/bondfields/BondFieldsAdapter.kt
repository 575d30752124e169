/*
 * Turns a record and a list of bond fields into label/value rows for a RecyclerView, dropping
 * every field whose display value is empty. setFields and updateRecord each store their input and
 * rebuild all rows, so they may be called in either order; until a record arrives the list is
 * empty. In a linear layout a last toggle row follows the fields, its click calls
 * onToggleExpanded, and its text follows the collapsed state last given to setFields.
 */
package bondfields

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.app.R
import control.Record

/**
 * The bond fields of a contract details section: one label/value row per field that has a value
 * for the record. In a single column the list ends with a row that switches between the
 * collapsed and the expanded field list.
 */
class BondFieldsAdapter(
    private val isLinearLayout: Boolean,
    private val layoutResId: Int,
    private val onToggleExpanded: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var fields: List<BondDataField> = emptyList()
    private var isCollapsed = true
    private var record: Record? = null
    private var rows: List<Pair<BondDataField, CharSequence>> = emptyList()

    fun setFields(fields: List<BondDataField>, isCollapsed: Boolean) {
        this.fields = fields
        this.isCollapsed = isCollapsed
        rebuildRows()
    }

    fun updateRecord(record: Record) {
        this.record = record
        rebuildRows()
    }

    /**
     * For example, five fields of which two show an empty value give three rows; a null record
     * gives none.
     */
    private fun rebuildRows() {
        val current = record
        rows = if (current == null) emptyList() else fields.mapNotNull { field ->
            val value = field.displayValue(current)
            if (value.isEmpty()) null else field to value
        }
        // A full refresh, because the rebuild can change how many rows there are and which field
        // each position holds.
        notifyDataSetChanged()
    }

    /**
     * The toggle row appears only in a single column and only beside at least one field row, so a
     * record with no values shows nothing.
     */
    private fun hasToggleRow() = isLinearLayout && rows.isNotEmpty()

    /**
     * For example, three field rows in a linear layout give four items, the last being the toggle.
     */
    override fun getItemCount(): Int = rows.size + if (hasToggleRow()) 1 else 0

    /**
     * Only the position just past the field rows exists beyond them, and it is the toggle.
     */
    override fun getItemViewType(position: Int): Int = if (position < rows.size) TYPE_FIELD else TYPE_TOGGLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_FIELD) {
            FieldHolder(inflater.inflate(layoutResId, parent, false))
        } else {
            ToggleHolder(inflater.inflate(R.layout.bond_fields_toggle_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FieldHolder -> holder.bind(rows[position])
            is ToggleHolder -> holder.bind(isCollapsed)
        }
    }

    private class FieldHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.label)
        private val value: TextView = view.findViewById(R.id.value)

        fun bind(row: Pair<BondDataField, CharSequence>) {
            label.setText(row.first.labelResourceId())
            value.text = row.second
        }
    }

    /**
     * An inner class so the click handler can reach the adapter's onToggleExpanded.
     */
    private inner class ToggleHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.toggle_text)

        init {
            view.setOnClickListener { onToggleExpanded() }
        }

        fun bind(collapsed: Boolean) {
            text.setText(if (collapsed) R.string.SHOW_MORE else R.string.SHOW_LESS)
        }
    }

    private companion object {
        const val TYPE_FIELD = 0
        const val TYPE_TOGGLE = 1
    }
}
