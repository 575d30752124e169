/*
 * Shows the user's watchlists and drives the screen from the state flows of a
 * ManageWatchlistsSubscription. onViewReady builds the view binding, a back-press handler, a
 * failed-state panel with a retry action and an editor list over the recycler. It then collects
 * each subscription flow while the view is at least STARTED. One-shot values (a pending delete, an
 * error message, an edit target) are cleared by the fragment once handled. A delete confirmation
 * comes back as a child fragment result that carries the watchlist id.
 */
package atws.activity.quotes.managewatchlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity.RootContainerFragment
import atws.activity.quotes.edit2.WatchlistEditorActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderActionButtonBindParams
import atws.shared.ui.RequestStateViewHolderBindParams
import atws.shared.ui.defaulteditorscreen.DefaultEditorListView
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import resources.StringResources
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams
import utils.dialog.TwsLoadingDialogFragment

class ManageWatchlistsFragment : BaseFragment<ManageWatchlistsSubscription>(), RootContainerFragment {

    override fun getTitle(): Nothing? = null
    override fun isDeviceAllowed(): Boolean = false
    override fun isNavigationEnabled() = false
    override fun isFeedbackHidden() = false
    override fun isSearchVisible() = false

    /**
     * Created in onViewReady around the subscription's editor logic; onDestroyView calls undo() on
     * it and then drops it.
     */
    var editorController: DefaultEditorListView? = null

    /**
     * Non-null only between onViewReady and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: Binding? = null

    private val binding: Binding
        get() = _binding ?: throw IllegalStateException("Binding is not initialized in ManageWatchlistsFragment")

    override fun getSubscriptionName(): String = "ManageWatchlistsFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = ManageWatchlistsSubscription(key)

    override fun onCreateGuarded2(bundle: Bundle?) = Unit

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View =
        inflater.inflate(R.layout.fragment_manage_watchlist, parent, false)

    @Throws(JSONException::class)
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        subscription

        // Alias passed to the retry, visibility and dialog-result helpers from inside lambdas,
        // where a bare this would refer to the lambda's receiver.
        val fragment = this@ManageWatchlistsFragment

        _binding = Binding(
            progressBar = view.requireViewById(R.id.progressBar),
            failedStateViewHolder = view.requireViewById<View>(R.id.failedStateHolder).let { RequestStateViewHolder(it) },
            rvList = view.requireViewById(R.id.rvList)
        )

        // Starts enabled, so every back press first waits for saveReorderedTabsIfNeeded. Its
        // completion disables this callback before re-dispatching back; without that, the
        // dispatcher would route the press here again.
        val callback = object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                subscription.saveReorderedTabsIfNeeded {
                    isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
        }

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // Binds the panel once; its Retry button calls loadWatchlists on the subscription.
        with(binding.failedStateViewHolder) {
            bind(RequestStateViewHolderBindParams(
                iconResId = BaseUIUtil.getThemeResourceId(
                    requireContext(),
                    R.attr.ic_search_refresh
                ),
                title = StringResources.getString(R.string.FAILED_TO_LOAD_MANAGE_WATCHLISTS),
                actionButtonBindParams = RequestStateViewHolderActionButtonBindParams(
                    actionText = StringResources.getString(R.string.RETRY),
                    onActionButtonClicked = { retryLoad(fragment) }
                )

            ))
        }

        // No undo config is passed, so this view gets no undo settings.
        editorController = DefaultEditorListView(
            defaultEditorScreenViewModelLogic = subscription.editorController,
            undoConfig = null,
            recyclerView = binding.rvList
        )

        // repeatOnLifecycle cancels collection below STARTED and restarts it on return;
        // collectLatest drops a running handler when a newer value arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getLoadingState().collectLatest { isVisible ->
                    binding.progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
                    // Both visibility collectors call this, so the list is recomputed whichever of
                    // the two flows changes.
                    refreshVisibility(fragment)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getImportingState().collectLatest { isVisible ->
                    binding.failedStateViewHolder.setVisible(isVisible)
                    refreshVisibility(fragment)
                }
            }
        }

        // Uses the same key as the fragmentTag of the dialog shown below, so that dialog's result
        // reaches onDeleteDialogResult. The listener is bound to this fragment's lifecycle.
        childFragmentManager.setFragmentResultListener(
            DELETE_ITEM_WARNING_DIALOG_TAG,
            this@ManageWatchlistsFragment
        ) { requestKey, result ->
            onDeleteDialogResult(fragment, requestKey, result)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getDualEditorSelectionState().collectLatest { item ->
                    if (item != null) {
                        // Cleared before the dialog is shown, so a collection restarted after
                        // STARTED does not show the same selection again.
                        subscription.clearDualEditorSelection()
                        TwsDialogFragment.tryShow(
                            fragmentManager = childFragmentManager,
                            params = TwsDialogFragmentParams.FACTORY.createNamedDialog(item.name),
                            fragmentTag = DELETE_ITEM_WARNING_DIALOG_TAG,
                            extra = bundleOf(
                                DELETE_ITEM_WARNING_DIALOG_ITEM_ID to item.itemId
                            )
                        )
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getErrorMessageState().collectLatest { item ->
                    if (item != null) {
                        // Cleared first so that a collection restart does not repeat the same
                        // toast.
                        subscription.clearErrorMessage()
                        Toast.makeText(requireContext(), item.getText(), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getEditTargetState().collectLatest { item ->
                    if (item != null) {
                        WatchlistEditorActivity.start(requireActivity(), item.getParams())
                        // Cleared after the editor starts, so the value is consumed only once it
                        // has been acted on.
                        subscription.clearEditTarget()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Deleting and hiding use separate tags, so their progress dialogs can be shown
                // and dismissed independently.
                subscription.getDeletingState().collectLatest { isVisible ->
                    setProgressDialog(isVisible, tag = PROGRESS_DIALOG_FOR_REMOVE_TAG)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.getHidingState().collectLatest { isVisible ->
                    setProgressDialog(isVisible, tag = PROGRESS_DIALOG_FOR_MOVE_TAG)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, any late use of binding throws instead of touching views from the destroyed
        // view.
        _binding = null
        editorController?.undo()
        editorController = null
    }
    companion object {

        fun newInstance() = ManageWatchlistsFragment()

        private const val DELETE_ITEM_WARNING_DIALOG_TAG = "DELETE_ITEM_WARNING_DIALOG_TAG"
        private const val DELETE_ITEM_WARNING_DIALOG_ITEM_ID = "DELETE_ITEM_WARNING_DIALOG_ITEM_ID"
        private const val PROGRESS_DIALOG_FOR_MOVE_TAG = "PROGRESS_DIALOG_FOR_MOVE_TAG"
        private const val PROGRESS_DIALOG_FOR_REMOVE_TAG = "PROGRESS_DIALOG_FOR_REMOVE_TAG"
    }

    /**
     * The fragment argument is unused; retry simply asks the subscription to load the watchlists
     * again.
     */
    private fun retryLoad(fragment: ManageWatchlistsFragment) {
        subscription.loadWatchlists()
    }

    /**
     * The list is hidden while either flag is set. For example, importing=true and loading=false
     * gives GONE; both false gives VISIBLE.
     */
    private fun refreshVisibility(fragment: ManageWatchlistsFragment) {
        val isVisible = subscription.getImportingState().value || subscription.getLoadingState().value
        fragment.binding.rvList.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * true shows a loading dialog with the SAVING text under the given tag; false dismisses only
     * the dialog with that tag.
     */
    private fun setProgressDialog(isShow: Boolean, tag: String) {
        when (isShow) {
            true -> TwsLoadingDialogFragment.showLoadingDialog(
                childFragmentManager, StringResources.getString(R.string.SAVING), tag)
            false -> TwsLoadingDialogFragment.dismissLoadingDialog(childFragmentManager, tag = tag)
        }
    }

    /**
     * Holds the views found with requireViewById, which throws if the layout lacks an id.
     */
    class Binding (
        val progressBar: ProgressBar,
        val failedStateViewHolder: RequestStateViewHolder,
        val rvList: RecyclerView
    )

    @Suppress("UNUSED_PARAMETER")
    private fun onDeleteDialogResult(fragment: ManageWatchlistsFragment, requestKey: String, result: Bundle) {
        /**
         * Only result code 1 triggers a delete; any other code, including a missing one (read as
         * 0), does nothing.
         */
        when (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE")) {
            1 -> {
                val itemId = result.getBundle("EXTRA")?.getString(DELETE_ITEM_WARNING_DIALOG_ITEM_ID)
                // A missing extra bundle or a missing id gives null, and then nothing is deleted.
                if (itemId != null) {
                    subscription.deleteWatchlist(itemId)
                }
            }
        }
    }

}
