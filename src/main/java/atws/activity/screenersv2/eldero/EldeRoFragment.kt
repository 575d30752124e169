/*
 * Shows the user's saved screeners as a list with loading, failed, empty and populated states, all
 * driven by a state flow from EldeRoViewModel. onCreateGuarded2 gets the fragment-scoped view
 * model, seeded with the fragment arguments, and two activity-scoped view models for the tab
 * container and the shared toolbar. onViewReady then builds the Binding and starts two collectors
 * tied to the view lifecycle. Each emitted state goes through forwardRequestState, which sets view
 * visibility, feeds the adapter and acts on the open-table and scroll-to-top events. The toolbar's
 * Edit button is shown only while a finished, non-empty list exists, and clicking it opens
 * EldeRoEditActivity.
 */
package atws.activity.screenersv2.eldero

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.home.ScreenerHomeFragment
import atws.activity.screenersv2.home.ScreenerHomeSubscription
import atws.activity.screenersv2.eldero.edit.EldeRoEditActivity
import atws.activity.screenersv2.eldero.table.SavedScreenerTableSubscription.Params as SavedScreenerTableParams
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderActionButtonBindParams
import atws.shared.ui.RequestStateViewHolderBindParams
import atws.shared.util.BaseUIUtil
import fragment.tabs.ContainerViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.eldero.state.EldeRoViewState
import resources.StringResources
import app.attrs.SubscriptionMgr
import app.reserved.ToolbarViewModel
import utils.RequestState

class EldeRoFragment : BaseFragment<BaseSubscription>() {

    /**
     * Set in onViewReady and nulled in clearRootView, so the fragment holds no views after its
     * view is torn down; getBinding throws outside that window.
     */
    private var binding: Binding? = null

    private lateinit var toolbarSharedViewModel: ToolbarViewModel
    private lateinit var containerViewModel: ContainerViewModel
    private lateinit var viewModel: EldeRoViewModel

    /**
     * Returns NULL_SUBSCRIPTION, because this screen gets its data from view models rather than a
     * subscription.
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // Passing arguments as default state puts the "OTHER_SCREENER_TABS" list from newInstance
        // into the view model's SavedStateHandle.
        val factory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        viewModel = ViewModelProvider(this, factory)[EldeRoViewModel::class.java]
        // Scoped to the activity, so these instances are shared with the container and toolbar
        // rather than owned by this fragment.
        containerViewModel = ViewModelProvider(requireActivity())[ContainerViewModel::class.java]
        toolbarSharedViewModel = ViewModelProvider(requireActivity())[ToolbarViewModel::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_saved_selvetro, parent, false)

    override fun clearRootView() {
        super.clearRootView()
        // Cleared after super so no view references outlive the view.
        binding = null
    }

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        super.onViewReady(rootView, savedInstanceState)
        val savedScreenerAdapter = SavedScreenerAdapter(viewModel)

        binding = Binding(
            savedScreenerAdapter = savedScreenerAdapter,
            swipeRefreshLayout = rootView.requireViewById(R.id.swipeRefreshLayout),
            rvList = rootView.requireViewById(R.id.rvList),
            progressBar = rootView.requireViewById(R.id.progressBar),
            emptyStateViewHolder = EmptyStateViewHolder(rootView.requireViewById(R.id.svEmptyState)),
            failedStateHolder = RequestStateViewHolder(rootView.requireViewById(R.id.failedStateHolder))
        )

        with(getBinding()) {
            rvList.apply {
                adapter = savedScreenerAdapter
                // With no item animator, submitted list changes appear at once, without change
                // animations.
                itemAnimator = null
            }
            failedStateHolder.bind(
                params = RequestStateViewHolderBindParams(
                    iconResId = BaseUIUtil.getThemeResourceId(requireContext(), R.attr.ic_search_refresh),
                    title = StringResources.getString(R.string.FAILED_TO_LOAD_MY_SELVETRO),
                    actionButtonBindParams = RequestStateViewHolderActionButtonBindParams(
                        actionText = StringResources.getString(R.string.RETRY)
                    ) {
                        // Retry reloads without the full-screen progress bar.
                        viewModel.load(showProgressBar = false)
                    },
                )
            )
            swipeRefreshLayout.setOnRefreshListener {
                viewModel.load(showProgressBar = false)
                // The spinner is dismissed at once; later progress is reflected only through the
                // emitted state.
                swipeRefreshLayout.isRefreshing = false
            }
        }

        // Collection stops when the view drops below STARTED and restarts on the next start, so
        // only the latest state is rendered while visible.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collectLatest { forwardRequestState(requestState = it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The toolbar is shared, so its icon, button and text are reapplied each time this
                // view resumes.
                toolbarSharedViewModel.setActionIconVisible(visible = false)
                toolbarSharedViewModel.setActionButtonVisible(visible = true)
                toolbarSharedViewModel.onTextChanged(
                    newText = StringResources.getString(R.string.EDIT)
                )
                // Overrides the visibility set just above with one derived from the current state,
                // because the state collector only updates the button when a new state is emitted.
                toolbarSharedViewModel.setActionButtonVisible(hasEldeRo(viewModel.currentState))
                toolbarSharedViewModel.state.collectLatest { state ->
                    if (state.actionButtonClickedEvent != null) {
                        // The event is cleared before the activity starts, so a later toolbar
                        // emission or a new resume does not open the editor again.
                        toolbarSharedViewModel.clearActionButtonClickedEvent()
                        EldeRoEditActivity.start(requireActivity())
                    }
                }
            }
        }
    }

    private fun hasEldeRo(requestState: EldeRoViewState): Boolean {
        // Both conditions are needed: three items with requestState Ongoing give false, and so
        // does an empty list with Finished.
        return requestState.list.isNotEmpty() && requestState.requestState == RequestState.Finished
    }

    private fun getBinding(): Binding = binding
        ?: throw IllegalStateException("Binding is not initialized in EldeRoFragment")

    private fun forwardRequestState(requestState: EldeRoViewState) {
        toolbarSharedViewModel.setActionButtonVisible(hasEldeRo(requestState))

        // Handled on every state that still carries the event; clearError is called before the
        // container opens the table for that screener's id and name.
        requestState.openSavedScreenerTableEvent?.also { event ->
            viewModel.clearError()
            containerViewModel.openSavedScreenerTable(
                params = SavedScreenerTableParams(
                    savedScreenerId = event.savedScreenerId,
                    savedScreenerName = event.savedScreenerName
                )
            )
        }
        with(getBinding()) {
            // Pull-to-refresh is turned off while a load is Ongoing and is allowed only after a
            // load has finished or failed.
            swipeRefreshLayout.isEnabled = requestState.requestState == RequestState.Finished || requestState.requestState == RequestState.Failed
            rvList.visibility = if (requestState.requestState == RequestState.Finished) View.VISIBLE else View.GONE
            progressBar.visibility = if (requestState.requestState == RequestState.Ongoing) View.VISIBLE else View.GONE
            failedStateHolder.setVisible(isVisible = requestState.requestState == RequestState.Failed)

            // The callback runs after the diff is committed, so the scroll to the top happens
            // against the new list; clearInfo is called once the scroll-to-top event is seen.
            savedScreenerAdapter.submitList(requestState.list) {
                if (requestState.scrollToTopEvent != null) {
                    viewModel.clearInfo()
                    // The view may have been destroyed before the list diff was committed
                    (binding?.rvList?.layoutManager as? LinearLayoutManager)?.scrollToPosition(0)
                }
            }

            // The empty state shows only for a finished load with no items; an empty list from a
            // Failed load shows the failed holder instead.
            if (requestState.list.isEmpty() && requestState.requestState == RequestState.Finished) {
                // Clicking a tab name looks up the home screener subscription from the activity
                // and selects that tab; nothing happens if the fragment is detached or no such
                // subscription is found.
                emptyStateViewHolder.setTabs(requestState.otherTabs) { tabName ->
                    activity?.let { activity ->
                        (SubscriptionMgr.getSubscriptionFromIntent(
                            ScreenerHomeFragment::class.java.name,
                            activity,
                            ScreenerHomeSubscription::class.java
                        ) as? ScreenerHomeSubscription)?.selectTabByName(tabName)
                    }
                }
                emptyStateViewHolder.rootView.visibility = View.VISIBLE
            } else {
                emptyStateViewHolder.rootView.visibility = View.GONE
            }
        }
    }

    override fun getSubscriptionName(): String = "EldeRoFragment"

    companion object {
        /**
         * The given list is stored under "OTHER_SCREENER_TABS", the key the view model can read
         * through its saved state.
         */
        fun newInstance(itemList: List<*>) = EldeRoFragment().apply {
            arguments = bundleOf("OTHER_SCREENER_TABS" to itemList)
        }
    }

    /**
     * Holds the views of one inflation, so that they can all be dropped together in clearRootView.
     */
    private class Binding(
        val savedScreenerAdapter: SavedScreenerAdapter,
        val swipeRefreshLayout: SwipeRefreshLayout,
        val rvList: RecyclerView,
        val progressBar: ProgressBar,
        val emptyStateViewHolder: EmptyStateViewHolder,
        val failedStateHolder: RequestStateViewHolder
    )

    /**
     * To show the state when there is no Saved Selvetro available
     */
    private class EmptyStateViewHolder(val rootView: NestedScrollView) {

        /**
         * Each tab button is a child of this layout and is also referenced by flowHelper, which
         * places the buttons.
         */
        private val categoriesLayout: ConstraintLayout = rootView.findViewById(R.id.clCategories)
        private val flowHelper: Flow = rootView.findViewById(R.id.flowHelper)
        private var tabNames: List<String> = emptyList()
        private val tabButtons: MutableList<Button> = mutableListOf()

        fun setTabs(tabNamesInOrder: List<String>, onButtonClicked: (tabName: String) -> Unit) {
            // List equality compares names in order, so the same tabs in the same order keep their
            // existing buttons and skip the rebuild.
            if (tabNamesInOrder == tabNames) {
                return
            } else {
                tabNames = tabNamesInOrder
            }
            // Each old button is removed from both the Flow helper and the layout, because each
            // one was added to both.
            tabButtons.forEach { button ->
                flowHelper.removeView(button)
                categoriesLayout.removeView(button)
            }
            tabButtons.clear()
            tabNamesInOrder.forEach { tabName ->
                Button(
                    ContextThemeWrapper(rootView.context, R.style.TwsButtonOutlinedColored),
                    null,
                    0
                ).apply {
                    // Flow references its views by id, so every new button needs a unique id
                    // before it is added.
                    id = View.generateViewId()
                    setOnClickListener { onButtonClicked(tabName) }
                    text = tabName
                    categoriesLayout.addView(this)
                    flowHelper.addView(this)
                    tabButtons.add(this)
                }
            }
        }
    }
}
