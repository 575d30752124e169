/*
 * Binds a grouped selector screen's views to its presenter, and all of the wiring happens in the
 * constructor. It sets up the list adapter, a header with an optional Reset action and a Done
 * action, and the count and description labels based on the presenter's params. It then collects
 * two presenter flows while the fragment's view is started. The item list goes to the adapter, and
 * the selected count goes to the count label. The binder reads viewLifecycleOwner, so it must be
 * built once the fragment's view exists.
 */
package atws.fragment.groupedselector

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.BottomSheetHeaderViewHolder
import atws.shared.ui.BottomSheetHeaderViewHolderBindParams
import atws.shared.ui.BottomSheetHeaderViewHolderBindParams.ActionButtonBindParams
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import resources.StringResources

class GroupedSelectorBinder(
    groupedSelectorSubscriptionLogic: GroupedSelectorPresenter,
    listener: Listener,
    view: View,
    fragment: Fragment,
) {
    init {
        val rvList = view.requireViewById<RecyclerView>(R.id.rvList)
        val adapter = GroupedSelectorAdapter(rvList, groupedSelectorSubscriptionLogic)
        rvList.adapter = adapter

        val bottomSheetHeaderViewHolderView = view.requireViewById<View>(R.id.bottomSheetHeaderViewHolder)
        BottomSheetHeaderViewHolder(bottomSheetHeaderViewHolderView).bind(
            BottomSheetHeaderViewHolderBindParams(
                actionButtonStartBindParams = if (groupedSelectorSubscriptionLogic.params.showResetButton) {
                    ActionButtonBindParams(
                        actionButtonText = StringResources.getString(R.string.RESET),
                        actionButtonClickListener = { groupedSelectorSubscriptionLogic.resetSelection() }
                    )
                } else {
                    null
                },
                actionButtonEndBindParams = ActionButtonBindParams(
                    actionButtonText = StringResources.getString(R.string.DONE),
                    actionButtonClickListener = { listener.onDone() }
                ),
                title = groupedSelectorSubscriptionLogic.params.title,
                titleStartMargin = StringResources.getDimensionPixelSize(R.dimen.component_gap_x2),
            )
        )

        val tvSelectionCount = view.requireViewById<TextView>(R.id.tvSelectionCount)
        // This visibility is set once from params. The collector below still updates the text even
        // while the label is hidden.
        tvSelectionCount.isVisible = groupedSelectorSubscriptionLogic.params.displaySelectionCount

        view.requireViewById<TextView>(R.id.tvTopEndDescription).let {
            val floatingDescription = groupedSelectorSubscriptionLogic.params.topEndDescription
            // A null or blank description hides the label, so a value like "  " is not shown.
            it.isVisible = !floatingDescription.isNullOrBlank()
            it.text = floatingDescription
        }

        fragment.viewLifecycleOwner.let { viewLifecycleOwner ->
            viewLifecycleOwner.lifecycleScope.launch {
                // Collection stops when the view falls below STARTED and restarts when it returns.
                // collectLatest cancels an unfinished block when a newer value arrives.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    groupedSelectorSubscriptionLogic.itemsState.collectLatest { adapter.submitList(it) }
                }
            }

            // This needs its own coroutine because collecting suspends until the flow ends, so a
            // second collector in the same block would never start.
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    groupedSelectorSubscriptionLogic.selectedCountState.collectLatest {
                        tvSelectionCount.text = StringResources.getFormattedString(R.string.X_SELECTED, it)
                    }
                }
            }
        }
    }

    interface Listener {
        fun onDone()
    }
}
