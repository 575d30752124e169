/*
 * Shows the screener criteria picker: a tab strip over a pager of criteria groups, plus a search
 * panel that takes the tabs' place while open. Every click, page change and search keystroke is
 * forwarded to the presenter of an activity-scoped view model. While the view is resumed, the
 * fragment collects the presenter's view state and renders it, turning one-shot events into a
 * loading dialog, a limit snackbar, an activity result with finish, or the search panel reveal.
 * View references live in a binding built in onViewReady and dropped in clearRootView.
 */
package atws.activity.screenersv2.criteria

import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isInvisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.OptionalTextBinder
import atws.shared.ui.TwsToolbar
import atws.shared.util.ActivityRequestCodes
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.screener.criteria.ScreenerCriteriaPagerAdapter
import app.screener.criteria.ScreenerCriteriaSelectorViewState as ScreenerCriteriaViewState
import resources.StringResources
import textinput.TextInputConfig
import textinput.TextInputViewHolder
import utils.DismissibleSnackbar
import utils.OrderUiUtils
import utils.RequestState
import utils.dialog.TwsLoadingDialogFragment

class ScreenerCriteriaFragment : BaseFragment<BaseSubscription>() {

    private lateinit var viewModel: ScreenerCriteriaViewModel
    private var pagerAdapter: ScreenerCriteriaPagerAdapter? = null
    private var _binding: ScreenerCriteriaBinding? = null
    /**
     * Throws when used before onViewReady builds the binding or after clearRootView clears it, so
     * only view-lifecycle code may touch it.
     */
    private val binding: ScreenerCriteriaBinding
        get() = _binding ?: throw IllegalStateException("Binding is not initialized in ScreenerCriteriaFragment")

    companion object {
        fun newInstance(args: Bundle?): ScreenerCriteriaFragment =
            ScreenerCriteriaFragment().apply {
                arguments = args
            }

    }

    /**
     * With the activity as owner and saved-state registry and the fragment arguments as default
     * values, the same instance comes back after the fragment is recreated.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // activity-scoped, parameterized VM
        viewModel = ViewModelProvider(
            requireActivity(),
            SavedStateViewModelFactory(requireActivity().application, requireActivity(), arguments)
        )[ScreenerCriteriaViewModel::class.java]
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_screener_criteria, container, false)

    override fun clearRootView() {
        super.clearRootView()
        // Releases the views held by the binding once the root view is cleared.
        _binding = null
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        requireActivity().title = viewModel.presenter.screenType.title
        _binding = ScreenerCriteriaBinding(
            criteriaGroupTabs = view.requireViewById(R.id.criteriaGroupTabs),
            criteriaListPager = view.requireViewById(R.id.criteriaListPager),
            searchPanel = view.requireViewById(R.id.searchPanel),
            ivOpenSearch = view.requireViewById(R.id.ivOpenSearch),
            maxCriteriaCountReachedSnackbar = DismissibleSnackbar(
                key = "max_criteria_reached_snackbar",
                fragment = this,
                contextView = view.requireViewById(R.id.criteriaGroupTabs),
                message = StringResources.getString(R.string.CANNOT_SELECT_MORE_THAN_X_CRITERIA, 10),
            ),
            textInputViewHolder = TextInputViewHolder(view.requireViewById(R.id.textInputViewHolder)).apply {
                bind(TextInputConfig.createHintInput(requireActivity(), StringResources.getString(R.string.SEARCH_CRITERIA), ::onSearchTextChanged))
            }
        )

        // Swipes are disabled, so pages change only through tab clicks or setCurrentItem.
        binding.criteriaListPager.isUserInputEnabled = false

        // Tapping the toolbar or any empty area of this view clears the current focus.
        activity?.findViewById<TwsToolbar>(R.id.twsToolbar0)?.setOnClickListener {
            OrderUiUtils.clearFocusOf(activity)
        }

        view.setOnClickListener { OrderUiUtils.clearFocusOf(activity) }

        // Clearing focus comes first, then the presenter leaves search mode; rendering the new
        // state hides the panel.
        view.requireViewById<ImageView>(R.id.ivCloseSearch).setOnClickListener {
            OrderUiUtils.clearFocusOf(activity)
            viewModel.presenter.onCloseSearchClick()
        }

        binding.ivOpenSearch.setOnClickListener {
            viewModel.presenter.onOpenSearchClick()
        }

        val tabNameList = viewModel.presenter.currentState.tabNameList
        // The tab names are read once from the current state when the view is created.
        pagerAdapter = ScreenerCriteriaPagerAdapter(this, tabNameList)
        binding.criteriaListPager.adapter = pagerAdapter

        val tabLayout = binding.criteriaGroupTabs
        val pager = binding.criteriaListPager

        // Custom tab views with the tab names; the all-active tab also hosts the counter badge.
        TabLayoutMediator(tabLayout, pager) { tab, pos ->
            val customView = LayoutInflater.from(view.context)
                .inflate(R.layout.tws_tab_item, tab.view, false)
            tab.customView = customView
            // Only the tab at allActiveTabIndex gets a badge binder; renderState needs this
            // lateinit field set by the time the first state is rendered.
            if (pos == viewModel.presenter.currentState.allActiveTabIndex) {
                binding.allActiveCounterBadgeVH = OptionalTextBinder(customView.requireViewById(R.id.counter))
            }

            tab.text = tabNameList[pos]
        }.attach()

        // Restore the initially selected page
        pager.setCurrentItem(viewModel.presenter.initialPage)

        // Listen for page changes to notify Presenter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewModel.presenter.onPageSelected(position)
            }
        })

        // Observe ViewModel state
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // collectLatest drops rendering of a stale state when a newer one arrives;
                // collection stops when the view drops below RESUMED and restarts on resume.
                viewModel.presenter.viewState.collectLatest { ViewState ->
                    renderState(ViewState)
                }
            }
        }
    }

    private fun renderState(state: ScreenerCriteriaViewState) {
        // Each event is reported back to the presenter before it is acted on; Ongoing shows the
        // saving dialog, Finished dismisses it, other states are ignored.
        state.savingRequestStateChangedEvent?.let {
            viewModel.presenter.onSavingRequestStateChanged()
            when (it.requestState) {
                RequestState.Ongoing -> TwsLoadingDialogFragment.showLoadingDialog(
                    fragmentManager = childFragmentManager,
                    loadingText = StringResources.getString(R.string.SAVING)
                )
                RequestState.Finished -> TwsLoadingDialogFragment.dismissLoadingDialog(childFragmentManager)
                else -> {}
            }
        }

        // Reported to the presenter, then the limit snackbar is shown unless it was dismissed.
        state.attemptToAddCriteriaOverMaxLimitEvent?.let {
            viewModel.presenter.onMaxCriteriaReached()
            binding.maxCriteriaCountReachedSnackbar.showIfNotDismissed()
        }

        // Hands the result back to the calling activity under RESULT_KEY with
        // RESULT_FILTERS_UPDATED and then finishes it, ending this screen.
        state.filtersUpdatedEvent?.let {
            viewModel.presenter.onFiltersUpdated()
            requireActivity().apply {
                setResult(
                    ActivityRequestCodes.RESULT_FILTERS_UPDATED,
                    Intent().apply {
                        putExtra("RESULT_KEY", it.result)
                    }
                )
            }.finish()
        }

        // Visibility: search panel vs open-search icon
        binding.searchPanel.visibility = if (state.isInSearchMode) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the icon's and tabs' space, so the layout around them
        // does not shift when search toggles.
        binding.ivOpenSearch.isInvisible = state.isInSearchMode

        // Tabs are hidden while search is open.
        binding.criteriaGroupTabs.isInvisible = state.isInSearchMode

        // Shows the active count as text in the badge on the all-active tab, e.g. 3 becomes "3".
        binding.allActiveCounterBadgeVH.setTextOrHide(
            value = state.activeCount.toString()
        )

        // Runs after the panel was made VISIBLE above, so the layout listener fires on its next
        // layout with a real width and height to animate.
        state.openSearchPanelEvent?.let {
            viewModel.presenter.onOpenSearchPanel()
            // reset search pattern as we open it
            binding.textInputViewHolder.setText(null)
            binding.searchPanel.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    private fun onSearchTextChanged(text: String) {
        viewModel.presenter.onSearchTextChanged(text)
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?,
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String? = "ScreenerCriteriaFragment"

    /**
     * Fires once per open request, because it removes itself on the first layout, then reveals the
     * panel left to right by animating clipBounds from zero width to full size over 200 ms; for a
     * 300 x 48 panel the clip grows from Rect(0, 0, 0, 48) to Rect(0, 0, 300, 48).
     */
    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            v.removeOnLayoutChangeListener(this)
            v.clipBounds = Rect(0, 0, 0, v.height)
            ObjectAnimator.ofObject(
                binding.searchPanel, "clipBounds", RectEvaluator(),
                Rect(0, 0, v.width, v.height)
            ).apply {
                duration = 200
            }.start()
        }
    }

    class ScreenerCriteriaBinding(
        val criteriaGroupTabs: TabLayout,
        val criteriaListPager: ViewPager2,
        val searchPanel: ViewGroup,
        val ivOpenSearch: ImageView,
        val maxCriteriaCountReachedSnackbar: DismissibleSnackbar,
        val textInputViewHolder: TextInputViewHolder,
    ) {
        /**
         * Set by the tab mediator when the all-active tab is configured, not in the constructor.
         */
        lateinit var allActiveCounterBadgeVH: OptionalTextBinder
    }
}
