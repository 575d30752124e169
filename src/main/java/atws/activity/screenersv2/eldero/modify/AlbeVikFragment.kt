package atws.activity.screenersv2.eldero.modify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.criteria.list.ScreenerCriteriaAdapter
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import albevik.AlbeVikParams
import albevik.AlbeVikViewState
import app.reserved.ToolbarViewModel
import utils.RequestState
import utils.popup.PopupListController

/**
 * The modify-screener screen: the rows of [AlbeVikSubscription] in a list, its criteria after
 * them; the toolbar action button saves, and a finished save closes the activity with the
 * screener's name as its result.
 */
class AlbeVikFragment : BaseFragment<AlbeVikSubscription>() {

    private lateinit var toolbarSharedViewModel: ToolbarViewModel
    private var popupListManager: PopupListController? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        toolbarSharedViewModel = ViewModelProvider(requireActivity())[ToolbarViewModel::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { id = R.id.rvList; layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // the base fragment hands on the content view in its own frame
        val recyclerView = view.requireViewById<RecyclerView>(R.id.rvList)
        val popups = PopupListController().also { popupListManager = it }
        val adapter = AlbeVikAdapter(subscription(), popups, recyclerView)
        // the screener's criteria follow its rows, in the criteria screen's adapter
        val criteriaAdapter = ScreenerCriteriaAdapter(
            activity = requireNotNull(baseActivity),
            recyclerView = recyclerView,
            listener = subscription().criteriaListener,
            popupListManager = popups,
            offsetProvider = { adapter.itemCount },
            fragmentManagerForDatePickerDialog = childFragmentManager,
            lifecycleOwnerForDatePickerDialog = this
        )
        recyclerView.adapter = ConcatAdapter(adapter, criteriaAdapter)
        toolbarSharedViewModel.setActionButtonVisible(true)

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarSharedViewModel.state.collectLatest { state ->
                    if (state.actionButtonClickedEvent != null) {
                        toolbarSharedViewModel.clearActionButtonClickedEvent()
                        subscription().onSaveClicked()
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription().state.collectLatest { state -> render(adapter, criteriaAdapter, state) }
            }
        }
    }

    private fun render(adapter: AlbeVikAdapter, criteriaAdapter: ScreenerCriteriaAdapter, state: AlbeVikViewState) {
        adapter.submitList(state.albeVikItems)
        state.criteriaAdapterListenerChangedEvent?.let {
            subscription().onCriteriaAdapterListenerChangedEventConsumed()
            criteriaAdapter.listener = subscription().criteriaListener
        }
        criteriaAdapter.submitList(state.screenerCriteriaItems)
        state.savingRequestStateChangedEvent?.let { event ->
            subscription().onSavingRequestStateChangedEventConsumed()
            if (event.requestState == RequestState.Finished) requireActivity().run { setResult(Activity.RESULT_OK, Intent().putExtra(NAME, event.savedScreenerId)); finish() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        popupListManager?.unbind()
        popupListManager = null
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): AlbeVikSubscription =
        AlbeVikSubscription(key, requireNotNull(requireArguments().getParcelable<AlbeVikParams>(PARAMS)))

    override fun getSubscriptionName(): String = "AlbeVikFragment"

    companion object {
        /** The key AlbeVikActivity.start puts the params under. */
        private const val PARAMS = "PARAMS"
        /** The saved screener's name in the activity's result (the saving event carries it). */
        const val NAME = "NAME"

        fun newInstance(extras: Bundle?): AlbeVikFragment = AlbeVikFragment().apply { arguments = extras }
    }
}
