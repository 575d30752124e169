package atws.activity.screenersv2.eldero.modify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import albevik.AlbeVikParams
import albevik.AlbeVikViewState
import app.reserved.ToolbarViewModel
import utils.RequestState
import utils.popup.PopupListController

/**
 * The modify-screener screen: the rows of [AlbeVikSubscription] in a list; the toolbar action
 * button saves, and a finished save closes the activity.
 */
class AlbeVikFragment : BaseFragment<AlbeVikSubscription>() {

    private lateinit var toolbarSharedViewModel: ToolbarViewModel
    private var popupListManager: PopupListController? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        toolbarSharedViewModel = ViewModelProvider(requireActivity())[ToolbarViewModel::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val recyclerView = view as RecyclerView
        val popups = PopupListController().also { popupListManager = it }
        val adapter = AlbeVikAdapter(subscription(), popups, recyclerView)
        recyclerView.adapter = adapter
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
                subscription().state.collectLatest { state -> render(adapter, state) }
            }
        }
    }

    private fun render(adapter: AlbeVikAdapter, state: AlbeVikViewState) {
        adapter.submitList(state.albeVikItems)
        state.savingRequestStateChangedEvent?.let { event ->
            subscription().onSavingRequestStateChangedEventConsumed()
            if (event.requestState == RequestState.Finished) requireActivity().finish()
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

        fun newInstance(extras: Bundle?): AlbeVikFragment = AlbeVikFragment().apply { arguments = extras }
    }
}
