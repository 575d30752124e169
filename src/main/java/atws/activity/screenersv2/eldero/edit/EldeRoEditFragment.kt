/*
 * Shows an editable list for a saved screener and reflects its loading and saving progress on
 * screen. The list is a DefaultEditorListView driven by the subscription's editor. While the view
 * is at least STARTED, two coroutines run: one turns toolbar action-button clicks into saveChanges
 * calls, and the other renders each readOnlyViewState emission. Rendering consumes the one-shot
 * saving event to show or dismiss a loading dialog, and it finishes the activity once saving ends.
 * The list's request state drives the progress bar, the retryable failure holder and the toolbar
 * button. View references exist only between onViewReady and onDestroyView.
 */
package atws.activity.screenersv2.eldero.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView

import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderActionButtonBindParams
import atws.shared.ui.RequestStateViewHolderBindParams
import atws.shared.ui.defaulteditorscreen.DefaultEditorListView
import atws.shared.util.BaseUIUtil

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import resources.StringResources

import app.eldero.edit.SavedScreenerEditViewState
import app.eldero.edit.EldeRoEditSubscription

import app.reserved.ToolbarViewModel

import utils.RequestState
import utils.dialog.TwsLoadingDialogFragment

class EldeRoEditFragment : BaseFragment<EldeRoEditSubscription>() {

    /**
     * Set in onViewReady and nulled in onDestroyView, so it is only usable while the view exists.
     */
    private var binding: ScreenerEditBinding? = null
    /**
     * Scoped to the activity, so this fragment shares toolbar state with the activity's toolbar;
     * assigned in onCreateGuarded, before any view callback reads it.
     */
    private lateinit var toolbarSharedViewModel: ToolbarViewModel
    private var defaultEditorScreen: DefaultEditorListView? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        toolbarSharedViewModel = ViewModelProvider(requireActivity())[ToolbarViewModel::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_saved_screener_edit, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        binding = ScreenerEditBinding(
            progressBar = view.requireViewById<ProgressBar>(R.id.progressBar),
            failedStateHolder = RequestStateViewHolder(view.requireViewById<View>(R.id.failedStateHolder))
        )
        // The undo snackbar is anchored to this fragment's root view.
        defaultEditorScreen = DefaultEditorListView(
            defaultEditorScreenViewModelLogic = (subscription() as EldeRoEditSubscription).editor,
            undoConfig = DefaultEditorListView.UndoSnackbarConfig(snackbarContextViewProvider = { view }),
            recyclerView = view.requireViewById<RecyclerView>(R.id.rvList)
        )

        // Retry reloads through the subscription; renderState hides this holder again once
        // listRequestState is no longer Failed.
        getBinding().failedStateHolder.bind(
            RequestStateViewHolderBindParams(
                iconResId = BaseUIUtil.getThemeResourceId(requireContext(), R.attr.ic_search_refresh),
                title = StringResources.getString(R.string.FAILED_TO_LOAD_MY_SELVETRO),
                actionButtonBindParams = RequestStateViewHolderActionButtonBindParams(
                    actionText = StringResources.getString(R.string.RETRY),
                    onActionButtonClicked = {
                        (subscription() as EldeRoEditSubscription).loadEldeRo()
                    }
                )
            )
        )

        // A click on the toolbar action button saves the edited selvetro
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // no click is handled while the fragment is hidden.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarSharedViewModel.state.collectLatest { state ->
                    if (state.actionButtonClickedEvent != null) {
                        // The event is cleared before saving so that a later emission still
                        // carrying the same click does not trigger a second save.
                        toolbarSharedViewModel.clearActionButtonClickedEvent()
                        (subscription() as EldeRoEditSubscription).saveChanges()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                (subscription() as EldeRoEditSubscription).readOnlyViewState.collectLatest { state ->
                    renderState(state)
                }
            }
        }
    }

    /**
     * Throws IllegalStateException if called before onViewReady or after onDestroyView.
     */
    private fun getBinding(): ScreenerEditBinding = binding ?: error("Binding is not initialized in SavedScreenerEditFragment")

    private fun renderState(state: SavedScreenerEditViewState) {
        // A non-null event is a one-shot change in save progress; clearing it through the
        // subscription first means a re-rendered state does not replay the dialog or finish the
        // activity twice.
        val savingEvent = state.savingRequestStateChangedEvent
        if (savingEvent != null) {
            (subscription() as EldeRoEditSubscription).clearSavingEvent()
            // Only Ongoing, Finished and Failed change the dialog; any other state is consumed with
            // no UI effect.
            when (savingEvent.requestState) {
                RequestState.Ongoing -> {
                    TwsLoadingDialogFragment.showLoadingDialog(
                        fragmentManager = childFragmentManager,
                        loadingText = StringResources.getString(R.string.SAVING)
                    )
                }
                RequestState.Finished -> {
                    TwsLoadingDialogFragment.dismissLoadingDialog(fragmentManager = childFragmentManager)
                    // A successful save closes the whole host activity, not just this fragment.
                    requireActivity().finish()
                }
                RequestState.Failed -> {
                    TwsLoadingDialogFragment.dismissLoadingDialog(fragmentManager = childFragmentManager)
                }
                else -> {}
            }
        }

        // For example, Ongoing shows the spinner and hides the holder and toolbar button, Failed
        // shows only the holder, and Finished hides both views and enables the button.
        getBinding().let {
            it.progressBar.visibility =
                if (state.listRequestState == RequestState.Ongoing) View.VISIBLE else View.GONE
            it.failedStateHolder.setVisible(state.listRequestState == RequestState.Failed)
        }

        // The action button is offered only once the list has loaded
        toolbarSharedViewModel.setActionButtonVisible(state.listRequestState == RequestState.Finished)
    }

    /**
     * Only the key reaches the subscription; any extraData is ignored.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?,
    ) = EldeRoEditSubscription(key)

    override fun getSubscriptionName(): String = "EldeRoEditFragment"

    override fun onDestroyView() {
        super.onDestroyView()
        defaultEditorScreen?.undo()
        defaultEditorScreen = null
        // Dropping the binding keeps the fragment from holding views after they are destroyed.
        binding = null
    }

    companion object {

        fun create(): EldeRoEditFragment = EldeRoEditFragment()
    }

    /**
     * Holds the two views that renderState toggles on each emission.
     */
    class ScreenerEditBinding(val progressBar: ProgressBar, val failedStateHolder: RequestStateViewHolder)
}
