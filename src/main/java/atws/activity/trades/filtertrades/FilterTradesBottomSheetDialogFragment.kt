/*
 * Bottom sheet for choosing trade filters, sharing its state with the hosting activity through an
 * activity-scoped FilterTradesViewModel. Once the view exists, five observable streams from the
 * view model are watched, and each pushes its data into the single TradeFiltersAdapter that backs
 * the list. When the sheet pauses, the adapter's selected filters and switches are written back to
 * the view model, so the choices outlive the sheet. The companion show method opens the sheet
 * under a fixed tag and does nothing while a sheet with that tag is already attached.
 */
package atws.activity.trades.filtertrades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class FilterTradesBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private lateinit var viewModel: FilterTradesViewModel
    /**
     * The adapter is given a callback that dismisses this sheet.
     */
    private val filterAdapter = TradeFiltersAdapter { dismiss() }

    private val onDoneClick: (view: View) -> Unit = {
        dialog?.dismiss()
    }

    /**
     * Each inner list goes to setTradeFilters separately and in order. This observer, like the
     * four below it, ignores a null value.
     */
    private val updateNestedFilters: (List<List<FilterTradesViewModel.TradeFilter>>?) -> Unit = { filters ->
        filters?.forEach {
            filterAdapter.setTradeFilters(it)
        }
    }

    private val updateSectionFilters: (List<FilterTradesViewModel.TradeFilter>?) -> Unit = { items ->
        items?.let {
            filterAdapter.addFilterItems(it)
        }
    }

    private val updateSelectedKeys: (Set<FilterTradesViewModel.TradeFilter>?) -> Unit = { selections ->
        selections?.let {
            filterAdapter.applySelectedFilters(it)
        }
    }

    private val updateFilterItems: (List<TradeFiltersAdapter.SwitchItem>?) -> Unit = { items ->
        items?.forEach {
            filterAdapter.addSwitch(it)
        }
    }

    private val updateFilterGroups: (List<TradeFiltersAdapter.ButtonItem>?) -> Unit = { items ->
        items?.forEach {
            filterAdapter.addButton(it)
        }
    }

    override fun getSubscriptionName(): String = "FilterTradesBottomSheetDialogFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.run {
            // The view model is scoped to the activity rather than to this fragment, so it and its
            // data outlive the sheet and are shared with anything else that fetches it from the
            // same activity.
            viewModel = ViewModelProvider(this)[FilterTradesViewModel::class.java]
        }
    }

    override fun onPause() {
        // Writing back in onPause saves the choices whenever the sheet leaves the foreground,
        // including when it is dismissed, before its view is destroyed.
        viewModel.setSelectedFilters(filterAdapter.getSelectedFilters())
        viewModel.applySwitches(filterAdapter.switches)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again for each new view without leftovers from the old one.
        viewModel.getFilterLists().observe(viewLifecycleOwner, updateNestedFilters)
        viewModel.getGroupTitles().observe(viewLifecycleOwner, updateSectionFilters)
        viewModel.getSelectedFilters().observe(viewLifecycleOwner, updateSelectedKeys)
        viewModel.getSwitches().observe(viewLifecycleOwner, updateFilterItems)
        viewModel.getButtons().observe(viewLifecycleOwner, updateFilterGroups)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.filter_trades_bottom_sheet, container, false)

        view.findViewById<RecyclerView>(R.id.filters_recyclerview).apply {
                    adapter = filterAdapter
                    layoutManager = LinearLayoutManager(context)
                }

        view.findViewById<TextView>(R.id.done_button).apply {
            setOnClickListener(onDoneClick)
        }

        return view
    }

    companion object {
        const val FILTER_TRADES_BOTTOM_SHEET_DIALOG_FRAGMENT_TAG =
                "FILTER_TRADES_BOTTOM_SHEET_DIALOG_FRAGMENT"

        fun show(fragmentManager: FragmentManager) {
            // The tag lookup stops a second sheet from being stacked on top when show is called
            // again, for example on a double tap, while one is still attached.
            val fragment = fragmentManager.findFragmentByTag(FILTER_TRADES_BOTTOM_SHEET_DIALOG_FRAGMENT_TAG)
            if (fragment == null) {
                val dialog = FilterTradesBottomSheetDialogFragment()
                dialog.show(fragmentManager, FILTER_TRADES_BOTTOM_SHEET_DIALOG_FRAGMENT_TAG)
            }
        }
    }
}
