/*
 * Builds the editor screen for one watchlist. The fragment reads its Params from the arguments and
 * creates a WatchlistEditorSubscription for that page. In onViewReady it gathers the views into a
 * Binding, routes clicks, dialog results and Back to subscription calls, and launches one
 * collector per screen state while the view is at least STARTED. The refresh methods read the
 * current values of the subscription's state flows and set view visibility and enabled flags from
 * them. The Binding exists only from onViewReady to onDestroyView: getBindingOf throws outside
 * that window, and the refresh methods then do nothing.
 */
package atws.activity.quotes.edit2

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.defaulteditorscreen.DefaultEditorListView
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import textinput.TextInputConfig
import textinput.TextInputViewHolder

/**
 * Edits one watchlist: its name, and its rows, which can be selected to be deleted or saved to
 * other watchlists. The subscription holds the rows and the screen state; the collectors of this
 * package bring each state to the views.
 */
class WatchlistEditorFragment : BaseFragment<WatchlistEditorSubscription>() {

    /**
     * The watchlist to edit, by page id (or name).
     */
    @Parcelize
    data class Params(val pageIdOrName: String) : Parcelable

    /**
     * The views of the screen.
     */
    class Binding(
        val watchlistNameInput: WatchlistNameInput,
        val selectAllContainer: View,
        val selectAllCheckBox: CheckBox,
        val selectAllText: TextView,
        val loadingController: LoadingController,
        val progressView: View,
        val emptyView: View,
        val bottomPanel: View,
        val deleteButton: Button,
        val saveButton: Button,
        val list: RecyclerView
    )

    /**
     * The watchlist name field.
     */
    class WatchlistNameInput(val holder: TextInputViewHolder) {
        fun setWatchlistName(name: String) = holder.setText(name)
    }

    /**
     * Shows the progress bar while the rows load.
     */
    class LoadingController(private val progressBar: View) {
        /**
         * GONE rather than INVISIBLE, so the bar takes no layout space once loading ends.
         */
        fun setLoading(loading: Boolean) {
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Set in onViewReady and cleared in onDestroyView; null means no view exists, so every reader
     * checks it.
     */
    private var binding: Binding? = null
    /**
     * Lives exactly as long as the binding and is dropped with it.
     */
    private var editorListView: DefaultEditorListView? = null

    /**
     * Throws IllegalStateException with this message when called before onViewReady or after
     * onDestroyView.
     */
    fun getBindingOf(): Binding = checkNotNull(binding) { "Binding is not initialized in WatchlistEditorFragment" }

    override fun getSubscriptionName(): String = "WatchlistEditorFragment"

    /**
     * The subscription is keyed to the page id or name from the arguments, so it cannot be created
     * without Params.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) =
        WatchlistEditorSubscription(key, params().pageIdOrName)

    /**
     * requireArguments throws when no arguments were set, and requireNotNull throws when they lack
     * PARAMS; newInstance is the shown way to set both.
     */
    private fun params(): Params = requireNotNull(requireArguments().getParcelable(PARAMS)) { "Params must be provided" }

    override fun onCreateGuarded2(bundle: Bundle?) {
        subscription() // the views bind to it from onViewReady on
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View =
        inflater.inflate(R.layout.fragment_watchlist_editor, parent, false)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The first callback moves focus to the root view; the second passes each entered name to
        // setCurrentPageName.
        val nameInput = TextInputViewHolder(view.requireViewById(R.id.textInputViewHolder)).apply {
            applyConfig(TextInputConfig.createLimitedInput(requireActivity(), { view.requestFocus() }) { name ->
                subscription.setCurrentPageName(name)
            })
        }
        // requireViewById throws if an id is missing from the layout, so a layout change fails
        // here rather than later on a null view.
        val bnd = Binding(
            watchlistNameInput = WatchlistNameInput(nameInput),
            selectAllContainer = view.requireViewById(R.id.select_all_container),
            selectAllCheckBox = view.requireViewById(R.id.select_all_checkbox),
            selectAllText = view.requireViewById(R.id.select_all_text),
            loadingController = LoadingController(view.requireViewById(R.id.loading_progress)),
            progressView = view.requireViewById(R.id.editor_content),
            emptyView = view.requireViewById(R.id.empty_view),
            bottomPanel = view.requireViewById(R.id.bottom_panel),
            deleteButton = view.requireViewById(R.id.delete_button),
            saveButton = view.requireViewById(R.id.save_button),
            list = view.requireViewById(R.id.editor_list)
        )
        binding = bnd
        // Renders the subscription's editor screen into the RecyclerView found above.
        editorListView = DefaultEditorListView(subscription.getEditorScreen(), null, bnd.list)

        // The click only asks the subscription to refresh; the checked state itself comes from
        // getAllSelectedState when refreshSelectAll runs.
        bnd.selectAllCheckBox.setOnClickListener { subscription.refreshSelectionState() }
        // Delete calls onSelectionToggled(true); the confirmation result below calls
        // onSelectionToggled(false) only when the dialog returns OK.
        bnd.deleteButton.setOnClickListener { subscription.onSelectionToggled(true) }
        bnd.saveButton.setOnClickListener {
            // Opens the multi-select sheet with the selected rows and passes this watchlist's page
            // id as the excluded page.
            AddToWatchlistsBottomSheetDialogFragment.show(
                subscription.getSelectedLocalItems(),
                childFragmentManager,
                excludedPageId = subscription.getPageIdOrName(),
                isMultiSelect = true
            )
        }
        // Done and Back both go through requestSave.
        view.requireViewById<View>(R.id.done_button).setOnClickListener { subscription.requestSave() }

        // the user confirmed the deletion of every row
        childFragmentManager.setFragmentResultListener(DELETE_CONFIRMATION_TAG, viewLifecycleOwner) { _, result ->
            if (result.getInt(DIALOG_RESULT_CODE) == DIALOG_OK) {
                subscription.onSelectionToggled(false)
            }
        }
        // the user agreed to save the changes
        childFragmentManager.setFragmentResultListener(SAVE_CHANGES_TAG, viewLifecycleOwner) { _, result ->
            if (result.getInt(DIALOG_RESULT_CODE) == DIALOG_OK) {
                // Any other result, including a bundle with no code (getInt then gives 0),
                // finishes the activity without saving.
                subscription.saveWatchlist()
            } else {
                requireActivity().finish()
            }
        }
        // Enabled from the start and tied to the view lifecycle, so it is removed with the view;
        // while it lives, Back calls requestSave instead of leaving the screen directly.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                subscription.requestSave()
            }
        })

        // Captured before launch, because inside the coroutine lambdas this is the coroutine scope
        // and not the fragment.
        val fragment = this
        viewLifecycleOwner.lifecycleScope.launch {
            // Every child collector is cancelled when the view drops below STARTED and relaunched
            // when it returns, so hidden views get no updates.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectLoadingState(fragment) }
                launch { collectEmptyState(fragment) }
                launch { collectAllSelected(fragment) }
                launch { collectSelectedCount(fragment) }
                launch { collectTotalCount(fragment) }
                // Collectors that are classes are built per launch and invoked with the
                // repeatOnLifecycle scope.
                launch { WatchlistNameStateCollector(fragment)(this) }
                launch { SavingStateCollector(fragment)(this) }
                launch { NoChangesStateCollector(fragment)(this) }
                launch { UnsavedChangesStateCollector(fragment)(this) }
                launch { ErrorStateCollector(fragment)(this) }
                launch { MaxItemsStateCollector(fragment)(this) }
            }
        }
    }

    /**
     * Reads the current value without collecting, so the refresh methods see the state at the
     * moment they run.
     */
    private fun loadingNow(): Boolean = subscription.getLoadingState().value

    private fun isEmpty(): Boolean = subscription.getEmptyState().value

    fun refreshSelectAll() {
        val bnd = binding ?: return
        // Select-all is hidden both while loading and when the list is empty.
        bnd.selectAllContainer.visibility = if (loadingNow() || isEmpty()) View.GONE else View.VISIBLE
        bnd.selectAllCheckBox.isChecked = subscription.getAllSelectedState().value
    }

    fun refreshBottomPanel() {
        val bnd = binding ?: return
        // Delete and save are enabled only when at least one row is selected.
        val anySelected = subscription.getSelectedCountState().value > 0
        bnd.bottomPanel.visibility = if (loadingNow() || isEmpty()) View.GONE else View.VISIBLE
        bnd.deleteButton.isEnabled = anySelected
        bnd.saveButton.isEnabled = anySelected
    }

    fun refreshTextInput() {
        // The name cannot be edited while the rows load; without a binding nothing happens.
        binding?.watchlistNameInput?.holder?.setEnabled(!loadingNow())
    }

    fun refreshEmptyState() {
        val bnd = binding ?: return
        // The empty view shows only after loading ends, so it does not appear during the first
        // load.
        bnd.emptyView.visibility = if (!loadingNow() && isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the binding is null, the refresh methods return early instead of touching destroyed
        // views.
        binding = null
        editorListView = null
    }

    companion object {
        private const val PARAMS = "PARAMS"
        /**
         * The listeners above fire only for results posted under these keys, and they treat only
         * DIALOG_OK as confirmation.
         */
        private const val DELETE_CONFIRMATION_TAG = "DELETE_SELECTED_CONFIRMATION_DIALOG_FRAGMENT_TAG"
        private const val SAVE_CHANGES_TAG = "SAVE_CHANGES_DIALOG_FRAGMENT_TAG"
        private const val DIALOG_RESULT_CODE = "TWS_DIALOG_FRAGMENT_RESULT_CODE"
        private const val DIALOG_OK = 1

        @JvmStatic
        fun newInstance(params: Params): WatchlistEditorFragment = WatchlistEditorFragment().apply {
            arguments = Bundle().apply { putParcelable(PARAMS, params) }
        }

        @JvmStatic
        fun getBindingOf(fragment: WatchlistEditorFragment): Binding = fragment.getBindingOf()
    }
}
