/*
 * Shows one filter group's screener criteria in a RecyclerView, fed by a view model shared across
 * the activity. The fragment reads the group name from its arguments when it is created, then
 * builds the adapter and binding once the view is ready. While the view is at least STARTED, it
 * collects that group's state from the presenter and submits the items to the adapter. When a
 * state carries a scroll-to-top event, it resets the group's page and scrolls to the first row
 * after the list has been applied.
 */
package atws.activity.screenersv2.criteria.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.criteria.ScreenerCriteriaViewModel
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.screener.criteria.ScreenerCriteriaListViewState
import utils.popup.PopupListController
import app.view.ViewActionHandler

class ScreenerCriteriaListFragment : BaseFragment<BaseSubscription>() {

    companion object {
        private const val FILTER_GROUP_PARAM_KEY = "FILTER_GROUP_PARAM_KEY"

        /**
         * The group is stored in the arguments, so onCreateGuarded2 can read it back after the
         * fragment is recreated.
         */
        fun newInstance(filterGroup: String): ScreenerCriteriaListFragment {
            val fragment = ScreenerCriteriaListFragment()

            fragment.arguments = bundleOf(
                FILTER_GROUP_PARAM_KEY to filterGroup
            )

            return fragment
        }
    }

    /**
     * Holds only view-bound objects, so it is set in onViewReady and cleared in onDestroyView to
     * avoid keeping a destroyed view.
     */
    private var binding: ScreenerListBinding? = null

    private lateinit var filterGroup: String
    private lateinit var viewModel: ScreenerCriteriaViewModel

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // Throws if the fragment was built without newInstance, because the group name is
        // mandatory.
        filterGroup = requireArguments().getString(FILTER_GROUP_PARAM_KEY)!!
        // The view model is scoped to the activity, so every list fragment shares one instance and
        // one presenter, and each is told apart only by its filterGroup.
        viewModel = ViewModelProvider(
            requireActivity(),
            SavedStateViewModelFactory(requireActivity().application, requireActivity(), arguments)
        )[ScreenerCriteriaViewModel::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_screener_criteria_list, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        val rvScreenerCriteria: RecyclerView = view.requireViewById(R.id.rvScreenerCriteria)
        val popupListManager = PopupListController()

        // Needs a base activity and a parent fragment, so it fails fast if it is attached any
        // other way.
        val adapter = ScreenerCriteriaAdapter(
            activity = (baseActivity ?: error("Activity is not found")),
            recyclerView = rvScreenerCriteria,
            listener = viewModel.presenter,
            popupListManager = popupListManager,
            fragmentManagerForDatePickerDialog = parentFragmentManager,
            lifecycleOwnerForDatePickerDialog = requireNotNull(parentFragment)
        )

        binding = ScreenerListBinding(rvScreenerCriteria, adapter, popupListManager)

        getBinding().rvScreenerCriteria.apply {
            this.adapter = getBinding().screenerCriteriaAdapter
            setHasFixedSize(true)
        }

        // Collection stops below STARTED and starts again on each start, so the latest state is
        // delivered again after returning to the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Using collectLatest means a newer state cancels handling of one that is still
                // being submitted.
                viewModel.presenter.getGroupState(filterGroup).collectLatest { submitCriteria(it) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The popup is unbound before the binding is dropped, so no popup outlives the view it was
        // anchored to.
        getBinding().popupListManager.unbind()
        binding = null
    }

    private fun scrollToTop(recyclerView: RecyclerView) {
        recyclerView.scrollToPosition(0)
    }

    private fun getBinding(): ScreenerListBinding {
        return binding ?: error("Binding is not initialized in ScreenerCriteriaListFragment")
    }

    private fun submitCriteria(viewState: ScreenerCriteriaListViewState) {
        // The callback runs only after the new list is applied, so the scroll targets the updated
        // rows.
        getBinding().screenerCriteriaAdapter.submitList(viewState.screenerCriteriaItemList) {
            applyFilterGroupAndScroll(viewState)
        }
    }

    private fun applyFilterGroupAndScroll(viewState: ScreenerCriteriaListViewState) {
        if (viewState.scrollToTopEvent != null) {
            viewModel.presenter.resetGroupPage(filterGroup)
            // Returns quietly if the view was destroyed before the submit callback ran.
            val recyclerView = binding?.rvScreenerCriteria ?: return
            // Posting defers the scroll until after the pending layout pass.
            recyclerView.post { scrollToTop(recyclerView) }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String = "ScreenerCriteriaListFragment"

    class ScreenerListBinding(
        val rvScreenerCriteria: RecyclerView,
        val screenerCriteriaAdapter: ScreenerCriteriaAdapter,
        val popupListManager: ViewActionHandler
    )
}
