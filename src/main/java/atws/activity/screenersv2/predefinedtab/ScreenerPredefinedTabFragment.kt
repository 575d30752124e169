/*
 * Shows one predefined screener category inside the screener home. It has a row of the category's
 * screeners, a row of criteria pills and the results list, all driven by a ScreenerTabPredefined
 * subscription. createSubscription builds that subscription from the category name in the
 * arguments and the parent home fragment's subscription. onViewReady binds the adapters and the
 * list logic, registers result listeners for the sheets and dialogs it opens, and starts two
 * view-lifecycle coroutines. While resumed, one coroutine turns the shared toolbar button into
 * Save. While started, the other pushes each subscription state into the adapters and opens a
 * screen for each non-null event field.
 */
package atws.activity.screenersv2.predefinedtab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.reserved.ToolbarViewModel
import app.screener.criteria.ScreenerCriteriaFragmentParams
import app.screener.criteria.ScreenerCriteriaFragmentResult
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.AddCriteriaBottomSheet
import atws.activity.screenersv2.ScreenerSaveMenuBottomSheetDialogFragment
import atws.activity.screenersv2.ScreenerSaveMenuItem
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity
import atws.activity.screenersv2.home.ScreenerHomeFragment
import atws.activity.screenersv2.industry.ScreenerIndustrySelectorBottomSheetDialogFragment
import atws.activity.screenersv2.industry.ScreenerIndustrySubscription
import atws.activity.screenersv2.list.ScreenerFilter
import atws.activity.screenersv2.list.ScreenerListFragmentLogic
import atws.activity.screenersv2.theme.ScreenerThemeSelectorBottomSheetDialogFragment
import atws.activity.screenersv2.theme.ScreenerThemeSelectorSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ActivityRequestCodes
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import resources.StringResources
import selvetro.ScreenerHelper
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

/**
 * A predefined screener category page of the screener home: the category's screeners, the
 * criteria chips and the list of the selected screener, all from [ScreenerTabPredefined].
 */
class ScreenerPredefinedTabFragment : BaseFragment<ScreenerTabPredefined>() {

    /**
     * Created on first use, which is the bindView call in onViewReady. attachLogic and detachLogic
     * later move this same instance to another view model or off it.
     */
    private val listController by lazy { ScreenerListFragmentLogic(this, logger()) }

    /** The criteria screen opened from a criterion's chip; its criteria narrow the tab's list. */
    private val criteriaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == ActivityRequestCodes.SCREENER_CRITERIA_RESULT) result.data?.extras?.let(::updateCriteria)
    }

    /**
     * Serves both the criteria activity result and the add-criteria sheet result. The parcelable
     * under RESULT_KEY gives the subscription the criteria list and screen type; a bundle without
     * it changes nothing.
     */
    private fun updateCriteria(result: Bundle) {
        result.getParcelable<ScreenerCriteriaFragmentResult>("RESULT_KEY")?.let { subscription().updateCriteria(it.screenerCriteriaList, it.screenType) }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screener_predefined_tab, container, false)

    /**
     * Each result listener here is tied to viewLifecycleOwner, so it is dropped with the view and
     * registered again when the view is recreated.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val sub = subscription()
        val screenerAdapter = SelectableScreenerAdapter(sub)
        view.requireViewById<RecyclerView>(R.id.rvSelectableScreeners).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = screenerAdapter
        }
        val chipsView = view.requireViewById<RecyclerView>(R.id.rvCriteriaChips)
        chipsView.layoutManager = LinearLayoutManager(chipsView.context, LinearLayoutManager.HORIZONTAL, false)
        val chipAdapter = CriteriaPillAdapter(chipsView, sub)
        chipsView.adapter = chipAdapter
        // Binds the list to the view model the subscription returns now; a later screener
        // selection rebinds it at the end of the state collector.
        listController.bindView(sub.getSubscription(), view)
        // the criteria chosen on the add-criteria sheet's screen narrow the tab's list
        childFragmentManager.setFragmentResultListener("AddCriteriaBottomSheet", viewLifecycleOwner) { _, result -> updateCriteria(result) }
        // the industry or theme picked on its sheet filters the list of the tab's industries or themes item
        childFragmentManager.setFragmentResultListener(ScreenerIndustrySelectorBottomSheetDialogFragment.TAG, viewLifecycleOwner) { _, result ->
            result.getParcelable<ScreenerIndustrySubscription.Result>(ScreenerIndustrySelectorBottomSheetDialogFragment.RESULT)?.let(sub::onIndustrySelected)
        }
        childFragmentManager.setFragmentResultListener(ScreenerThemeSelectorBottomSheetDialogFragment::class.java.simpleName, viewLifecycleOwner) { _, result ->
            result.getParcelable<ScreenerThemeSelectorSubscription.Result>(ScreenerThemeSelectorBottomSheetDialogFragment.RESULT)?.let(sub::onThemeSelected)
        }

        // the toolbar's Save offers the save menu; saving asks the screener's name and saves the list's screener
        childFragmentManager.setFragmentResultListener(ScreenerSaveMenuBottomSheetDialogFragment.TAG, viewLifecycleOwner) { _, result ->
            if (ScreenerSaveMenuItem.fromId(result.getInt("SCREENER_SAVE_MENU_ITEM_ID")) == ScreenerSaveMenuItem.SAVE_SCREENER) sub.updateSelectedItemState()
        }
        // The name dialog reports its button as an int. Only result 1 passes the entered text on
        // to applySearch; any other result is ignored.
        childFragmentManager.setFragmentResultListener(SAVE_DIALOG_TAG, viewLifecycleOwner) { _, result ->
            if (result.getInt(TwsDialogFragment.KEY_TWSDIALOG_RESULT) == 1) sub.applySearch(result.getString(TwsDialogFragment.KEY_TWSDIALOG_INPUT_RESULT))
        }
        // Scoped to the activity, so this is the same toolbar model the activity and its other
        // fragments use.
        val toolbar = ViewModelProvider(requireActivity())[ToolbarViewModel::class.java]
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs each time the view reaches RESUMED and is cancelled when it drops below, so the
            // Save text and button are set again on every return to this tab.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                toolbar.onTextChanged(StringResources.getString(R.string.SAVE))
                toolbar.setActionButtonVisible(true)
                toolbar.state.collectLatest { state ->
                    if (state.actionButtonClickedEvent != null) {
                        // The click stays in the toolbar state until cleared. Clearing it before
                        // showing the sheet keeps a later emission of that state, or a new
                        // collection after resuming, from opening the sheet again.
                        toolbar.clearActionButtonClickedEvent()
                        ScreenerSaveMenuBottomSheetDialogFragment.show(childFragmentManager, false)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                sub.getState().collectLatest { state ->
                    screenerAdapter.submitList(state.selectableScreenerItems)
                    chipAdapter.submitList(state.criteriaChips)
                    // The input dialog is prefilled with the event's text and shown under
                    // SAVE_DIALOG_TAG, the tag whose result listener above reads the entered name.
                    state.openSaveScreenerDialogEvent?.let {
                        sub.clearSaveError()
                        TwsDialogFragment.tryShow(childFragmentManager, TwsDialogFragmentParams.FACTORY.createInputDialog(it.prefillText, ScreenerHelper.storageVersion), SAVE_DIALOG_TAG, null)
                    }
                    state.openAddCriteriaBottomSheetEvent?.let {
                        sub.resetCriteriaDialog()
                        // Country codes become strings, and only filters that are ScreenerFilter
                        // instances are passed on; any others in the event are dropped.
                        AddCriteriaBottomSheet.FACTORY.show(childFragmentManager, it.screenerCode, it.countryCode.map { code -> code.toString() },
                            it.filters.filterIsInstance<ScreenerFilter>(), it.initialSelection, it.showSearchResult)
                    }
                    state.openCriteriaScreenEvent?.let {
                        sub.clearLoadError()
                        // The criteria screen gets the filters as a code-to-value map; if two
                        // filters share a code, associate keeps the later one's value. The
                        // screen's result comes back through criteriaLauncher.
                        ScreenerCriteriaActivity.launch(requireActivity(), criteriaLauncher, ScreenerCriteriaFragmentParams(it.screenerCode,
                            it.countryCode.map { code -> code.toString() }, it.filters.filterIsInstance<ScreenerFilter>().associate { f -> f.code to f.value },
                            it.screenType, it.initialSelection), it.isLoadSearch)
                    }
                    state.openScreenerIndustrySelectorEvent?.let {
                        sub.clearDeleteError()
                        ScreenerIndustrySelectorBottomSheetDialogFragment.show(childFragmentManager, ScreenerIndustrySubscription.Params(false, it.value))
                    }
                    state.openScreenerThemeSelectorEvent?.let {
                        sub.clearRefreshError()
                        ScreenerThemeSelectorBottomSheetDialogFragment.show(childFragmentManager, ScreenerThemeSelectorSubscription.Params(false, it.name, true))
                    }
                    // Another screener of the tab was selected: the list follows its view model.
                    if (state.subscriptionLogicSelectionChangedEvent != null) {
                        // The subscription is called first. The list controller then attaches to
                        // whatever view model getSubscription returns after the switch.
                        sub.clearNavigation()
                        listController.attachLogic(sub.getSubscription())
                    }
                }
            }
        }
    }

    override fun clearRootView() {
        super.clearRootView()
        listController.detachLogic()
    }

    /** The tab registers with the home page's subscription, which activates the shown tab. */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ScreenerTabPredefined =
        ScreenerTabPredefined(
            key,
            requireNotNull(requireArguments().getString(CATEGORY_NAME)),
            (requireParentFragment() as ScreenerHomeFragment).getSubscription()
        )

    override fun getSubscriptionName(): String = "ScreenerPredefinedTabFragment"

    companion object {
        /**
         * createSubscription requires this argument, so a fragment not made through newInstance
         * fails there with an exception.
         */
        private const val CATEGORY_NAME = "CATEGORY_NAME"
        /**
         * Both the show call and the result listener use this tag, so they must stay equal.
         */
        private const val SAVE_DIALOG_TAG = "SAVE_SCREENER_DIALOG_TAG"

        fun newInstance(categoryName: String): ScreenerPredefinedTabFragment =
            ScreenerPredefinedTabFragment().apply { arguments = bundleOf(CATEGORY_NAME to categoryName) }
    }
}
