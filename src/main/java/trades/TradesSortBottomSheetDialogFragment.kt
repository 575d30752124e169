/*
 * Shows a bottom sheet with one radio row per TradeSortMethod, backed by the TradeSortViewModel
 * scoped to the parent fragment. Rows are inflated in onViewCreated, and their radio buttons are
 * kept in methodButtons. A row click goes to the view model, and the resulting state update then
 * drives the sheet. Each update re-syncs the radio buttons. A state carrying a close event also
 * dismisses the sheet and clears that event.
 */
package trades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.resources.LayoutIds
import app.resources.ViewIds
import app.trades.TradesSortViewState
import atws.shared.ui.TwsBottomSheetDialogFragment

class TradesSortBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        fun newInstance(): TradesSortBottomSheetDialogFragment = newInstance(Bundle())

        fun newInstance(bundle: Bundle): TradesSortBottomSheetDialogFragment {
            return TradesSortBottomSheetDialogFragment().also { fragment ->
                val data = Bundle().apply { putAll(bundle) }
                fragment.arguments = data
            }
        }

        private fun onStateChanged(fragment: TradesSortBottomSheetDialogFragment,
                                   state: TradesSortViewState) {

            // The event is cleared right after dismissing, so redelivering this same state object,
            // e.g. to a new observer, does not dismiss again.
            if (state.closeSortBottomSheetEvent != null) {
                fragment.dismiss()
                fragment.viewModel.clearFilter()
            }

            // Runs for every update, keeping the checked radio in line with selectedSortMethod.
            fragment.updateCheckedState()
        }

        private fun onSortClicked(fragment: TradesSortBottomSheetDialogFragment,
                                  sortMethod: TradeSortMethod, view: View) {
            fragment.viewModel.selectSortMethod(sortMethod)
        }
    }

    override fun getSubscriptionName(): String = "TradesSortBottomSheetDialogFragment"

    private lateinit var viewModel: TradeSortViewModel
    private lateinit var containerView: ViewGroup
    private val methodButtons = mutableMapOf<TradeSortMethod, RadioButton>()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        parentFragment?.let {
            viewModel = ViewModelProvider(it).get(TradeSortViewModel::class.java)
        }

        // Without a parent fragment no view model is obtained, so the sheet closes itself.
        if (!::viewModel.isInitialized) {
            dismiss()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?,
                          savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.trades_sort_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        containerView = view.findViewById(ViewIds.sort_options_container)
        // Rows are added in enum declaration order.
        TradeSortMethod.values().forEach { sortMethod -> addSortOption(sortMethod) }
        viewModel.observe(viewLifecycleOwner) { state ->
            onStateChanged(this, state)
        }
    }

    private fun addSortOption(sortMethod: TradeSortMethod) {
        val itemView = layoutInflater.inflate(LayoutIds.trades_sort_option, containerView, false)
        itemView.findViewById<TextView>(ViewIds.sort_option_name).text = sortMethod.sortName

        // Clicks on the row container select that row's method.
        itemView.findViewById<ViewGroup>(ViewIds.sort_option_row).setOnClickListener { view ->
            onSortClicked(this, sortMethod, view)
        }
        methodButtons[sortMethod] = itemView.findViewById(ViewIds.sort_option_radio)
        containerView.addView(itemView)
    }

    private fun updateCheckedState() {

        val state = viewModel.getState() ?: return

        methodButtons.keys.forEach {
            // Only the selected method's button ends up checked, e.g. selecting BUYS_AND_SELLS
            // unchecks MOST_RECENT.
            methodButtons[it]?.isChecked = state.selectedSortMethod == it
        }
    }
}
