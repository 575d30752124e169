/*
 * Shows scanner results as quote rows that can be checked, and hands the checked rows' positions
 * to the add-to-watchlists sheet. Checked state is saved in saveState as a boolean array indexed
 * like the rows. It is read back in createContentView or restoreState and applied to the adapter
 * rows in onResumeGuarded, which then clears the pending array. Row changes and the select-all
 * checkbox both lead to updateSelectAllState, which keeps the header box in step with the rows
 * that have a position.
 */
package atws.activity.scanners

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import atws.activity.quotes.QuotesPredefinedFragment
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import app.quotes2.QuotesTableRow
import quotes.QuotesAdapter

internal class ScannerInstrumentQuotesFragment : QuotesPredefinedFragment() {
    private var selectAll: CheckBox? = null
    /**
     * Holds restored check flags until the next resume applies them; it is null at all other
     * times.
     */
    private var selectedItems: BooleanArray? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scanner_instrument_quotes, container, false)
        // 'select all' checkbox listener
        selectAll = view.findViewById(R.id.select_all)
        selectAll?.setOnClickListener({ onSelectAllClick(it) })
        // 'save to' button listener
        view.findViewById<Button?>(R.id.save_to)?.setOnClickListener({ onSaveToClick(it) })

        selectedItems = savedInstanceState?.getBooleanArray(SELECTED_ITEMS_KEY)
        return view
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val rows = adapter?.rows()
        if (rows != null) {
            // restore checkbox state
            selectedItems?.let {
                // Only indexes present in both are copied. For example, 5 saved flags and 3 rows
                // restore 3 rows and drop the extra flags, while extra rows keep their current
                // state.
                val minSize = rows.size.coerceAtMost(it.size)
                for (i in 0 until minSize) {
                    rows[i].isChecked = it[i]
                }
                // The array is cleared so a later resume does not reapply an old selection over
                // the user's changes.
                selectedItems = null
            }
            // subscribe each row to its check state changes
            rows.forEach { r -> r.setListener { onRowChanged(it) } }
        }
        updateSelectAllState()
    }

    /** The scan's page was never switched to: showing it activates its rows (the matches and their quotes). */
    override fun onLayoutReady() {
        val shown = m_pager?.currentPageHolder?.data as? QuotesAdapter
        if (shown != null && !shown.active) m_pager.finishSwitch(null, null, null) else super.onLayoutReady()
    }

    override fun saveState(bundle: Bundle) {
        super.saveState(bundle)
        val rows = adapter?.rows()
        if (rows != null) {
            //save checkboxes state
            val selected = BooleanArray(rows.size) { rows[it].isChecked }
            bundle.putBooleanArray(SELECTED_ITEMS_KEY, selected)

            //save checkboxes state to the instrument itself
            rows.forEach { r -> r.position?.setSelected(r.isChecked) }
        }
    }

    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        selectedItems = bundle?.getBooleanArray(SELECTED_ITEMS_KEY)
    }

    private fun selectAllRows() {
        val rows = adapter?.rows()
        // Rows without a position stay unchecked, matching updateSelectAllState, which ignores
        // such rows.
        rows?.forEach { if (it.hasPosition()) it.isChecked = true }
        adapter?.apply { notifyDataSetChanged() }
    }

    fun deselectAllRows() {
        val rows = adapter?.rows()
        rows?.forEach { it.isChecked = false }
        adapter?.apply { notifyDataSetChanged() }
    }

    fun getSelectedContracts(): List<Any?> {
        // Returns the positions of checked rows in row order, or an empty list when there is no
        // adapter.
        val selected = mutableListOf<Any?>()
        val rows = adapter?.rows()
        rows?.forEach {
            if (it.isChecked) selected.add(it.position)
        }
        return selected
    }

    fun updateSelectAllState() {
        val selectAll = selectAll
        if (null != adapter && null != selectAll) {
            val rows = adapter!!.rows() as List<QuotesTableRow>
            // With no rows, or only rows without a position, any() is false, so the select-all box
            // shows as checked.
            val hasUnselectedItem = rows.any { it.hasPosition() && !it.isChecked }
            selectAll.isChecked = !hasUnselectedItem
        }
    }

    override fun getSubscriptionName() = "ScannerInstrumentQuotesFragment"

    private fun onSelectAllClick(view: View) {
        // The click has already toggled the box, so its new state decides whether to check or
        // clear every row.
        if ((view as CheckBox).isChecked) selectAllRows()
        else deselectAllRows()
    }

    private fun onSaveToClick(view: View) {
        // With nothing checked, a toast is shown; otherwise the sheet gets the positions of the
        // checked rows.
        if (getSelectedContracts().isEmpty()) Toast.makeText(context, R.string.NO_CONTRACT_IS_SELECTED, Toast.LENGTH_LONG).show()
        else AddToWatchlistsBottomSheetDialogFragment.show(getSelectedContracts(), parentFragmentManager)
    }

    /**
     * The changed row is ignored, and the header state is recomputed from all rows.
     */
    private fun onRowChanged(changed: Any?) {
        updateSelectAllState()
    }

    companion object {
        private const val SELECTED_ITEMS_KEY = "atws.selected_items"
    }
}
