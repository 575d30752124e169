/*
 * Shows a bond section as a RecyclerView of BondDataField rows that can switch between a short and
 * a long field list. Subclasses supply the title, the row layout, the layout manager and both
 * field lists. onViewReady restores the collapsed flag, wires the RecyclerView to the shared
 * BondFieldsAdapter and loads the list that matches the flag. Each record update goes into the
 * adapter, and the adapter's toggle callback flips the flag, swaps the list and redraws the
 * current record from the subscription. The flag is written to the saved state so the choice
 * survives view recreation.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel
import atws.app.R
import bondfields.BondFieldsAdapter
import contractdetails4.section.ContractDetails4SectionSubscription
import control.FixTagChangesSet
import control.Record

abstract class ContractDetails4BondBaseSectionFragment<T : ContractDetails4SectionSubscription> : ContractDetails4BaseFragment<T>(), ContractDetails4Fragment {

    lateinit var m_sectionTitleTV: TextView
    /**
     * Built while the base class is being constructed, so isLinearLayout and layoutResId are read
     * before any subclass constructor runs; overrides must be getters that return constants, not
     * values held in subclass fields.
     */
    private val adapter = BondFieldsAdapter(isLinearLayout, layoutResId, ::changeExpandedState)

    override fun getContractDetailsLog(): ContractDetailsViewModel? = sectionLogic.mainModel

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        adapter.updateRecord(record)
        // With isHiddenWhenEmpty, the whole section goes GONE when the adapter has zero items
        // after the update and comes back once it has rows; requireView means this must only run
        // while the view exists.
        if (isHiddenWhenEmpty) {
            requireView().visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_description, container, false)
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        outState.putBoolean(STATE_LIST_COLLAPSED, listCollapsed)
    }

    /**
     * Starts true, so a fresh section shows collapsedFields until the user expands it.
     */
    private var listCollapsed = true

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        savedInstanceState?.run {
            // Falls back to collapsed when the bundle holds no saved flag.
            listCollapsed = getBoolean(STATE_LIST_COLLAPSED, true)
        }

        m_sectionTitleTV = view.findViewById(R.id.section_title)
        // 0 means no title resource, so the inflated title stays until a subclass calls
        // setSectionTitle.
        if (sectionTitleResId != 0) m_sectionTitleTV.setText(sectionTitleResId)

        view.findViewById<RecyclerView>(R.id.bond_fields_list).run {
            layoutManager = createLayoutManager(context)
            adapter = this@ContractDetails4BondBaseSectionFragment.adapter
        }

        // Must run after the saved flag is restored; otherwise a recreated view would show the
        // collapsed list while the flag says expanded.
        adapter.setFields(fields = if (listCollapsed) collapsedFields else expandedFields, isCollapsed = listCollapsed)
    }

    protected fun setSectionTitle(title: String) {
        m_sectionTitleTV.text = title
    }

    protected abstract val sectionTitleResId: Int

    protected abstract val layoutResId: Int

    protected abstract val isLinearLayout: Boolean

    protected abstract val expandedFields: List<BondDataField>

    protected abstract val collapsedFields: List<BondDataField>

    protected abstract fun createLayoutManager(context: Context): RecyclerView.LayoutManager

    /**
     * Off by default; a subclass overrides it to true to hide the section when the adapter has no
     * rows.
     */
    protected open val isHiddenWhenEmpty: Boolean
        get() = false

    // Switches between the collapsed and expanded field lists and redraws the current record.
    private fun changeExpandedState() {
        listCollapsed = !listCollapsed
        adapter.setFields(fields = if (listCollapsed) collapsedFields else expandedFields, isCollapsed = listCollapsed)
        // Pushes the current record through updateRecordView again so the new field list is filled
        // and the empty-hide rule is re-checked; the !! assumes a subscription is attached
        // whenever the toggle can fire.
        updateRecordView(subscription!!.cdData.record(), null)
    }

    protected companion object {
        const val STATE_LIST_COLLAPSED = "STATE_LIST_COLLAPSED"
    }
}
