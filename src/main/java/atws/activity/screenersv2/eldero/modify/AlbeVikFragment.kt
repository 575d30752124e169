package atws.activity.screenersv2.eldero.modify

import android.app.Activity
import android.content.Intent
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
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.LearnMoreBottomSheet
import atws.activity.screenersv2.ScreenerSelectionHelper
import atws.activity.screenersv2.criteria.ScreenerCriteriaActivity
import atws.activity.screenersv2.criteria.ScreenerCriteriaScreenType
import atws.activity.screenersv2.criteria.list.ScreenerCriteriaAdapter
import atws.activity.screenersv2.industry.ScreenerIndustrySelectorBottomSheetDialogFragment
import atws.activity.screenersv2.industry.ScreenerIndustrySubscription
import atws.activity.screenersv2.location.ScreenerLocationSelectorBottomSheetDialogFragment
import atws.activity.screenersv2.theme.ScreenerThemeSelectorBottomSheetDialogFragment
import atws.activity.screenersv2.theme.ScreenerThemeSelectorSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import albevik.AlbeVikParams
import albevik.AlbeVikViewState
import albevik.PopUpMenuItemClickedParams
import app.reserved.ToolbarViewModel
import app.screener.criteria.ScreenerCriteriaFragmentResult
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetResult
import atws.shared.util.ActivityRequestCodes
import resources.StringResources
import utils.RequestState
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams
import utils.popup.PopupListController

/**
 * The modify-screener screen: the rows of [AlbeVikSubscription] in a list, its criteria after
 * them; the toolbar action button saves, and a finished save closes the activity with the
 * screener's name as its result. The subscription's events open the location, industry and theme
 * sheets, the criteria screen and the warnings before clearing the criteria or changing the
 * universe, whose answers go back to the subscription.
 */
class AlbeVikFragment : BaseFragment<AlbeVikSubscription>() {

    private lateinit var toolbarSharedViewModel: ToolbarViewModel
    private var popupListManager: PopupListController? = null

    /** The criteria screen opened for the criteria selector; its criteria replace the screen's. */
    private val criteriaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == ActivityRequestCodes.SCREENER_CRITERIA_RESULT) {
            result.data?.getParcelableExtra<ScreenerCriteriaFragmentResult>("RESULT_KEY")?.let { subscription().onCriteriaFragmentResult(it) }
        }
    }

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
        val sub = subscription()
        childFragmentManager.setFragmentResultListener(ScreenerLocationSelectorBottomSheetDialogFragment::class.java.simpleName, viewLifecycleOwner) { _, result ->
            result.getParcelable<ScreenerLocationSelectorBottomSheetResult>("RESULT")?.let { sub.onLocationSelectorResult(it) }
        }
        childFragmentManager.setFragmentResultListener(ScreenerIndustrySelectorBottomSheetDialogFragment.TAG, viewLifecycleOwner) { _, result ->
            sub.onIndustrySelected(result.getParcelable(ScreenerIndustrySelectorBottomSheetDialogFragment.RESULT))
        }
        childFragmentManager.setFragmentResultListener(ScreenerThemeSelectorBottomSheetDialogFragment::class.java.simpleName, viewLifecycleOwner) { _, result ->
            sub.onThemeSelected(result.getParcelable(ScreenerThemeSelectorBottomSheetDialogFragment.RESULT))
        }
        childFragmentManager.setFragmentResultListener(CLEAR_ALL_WARNING, viewLifecycleOwner) { _, result ->
            if (result.getInt(TwsDialogFragment.KEY_TWSDIALOG_RESULT) == 1) sub.onClearAllRequested(false)
        }
        childFragmentManager.setFragmentResultListener(UNIVERSE_CHANGE_WARNING, viewLifecycleOwner) { _, result ->
            val params = result.getBundle(TwsDialogFragment.KEY_EXTRA)?.getParcelable<PopUpMenuItemClickedParams>(PARAMS)
            if (result.getInt(TwsDialogFragment.KEY_TWSDIALOG_RESULT) == 1 && params != null) sub.onValueChanged(params, false)
        }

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
                subscription().state.collectLatest { state -> render(recyclerView, adapter, criteriaAdapter, state) }
            }
        }
    }

    private fun render(recyclerView: RecyclerView, adapter: AlbeVikAdapter, criteriaAdapter: ScreenerCriteriaAdapter, state: AlbeVikViewState) {
        adapter.submitList(state.albeVikItems)
        state.criteriaAdapterListenerChangedEvent?.let {
            subscription().onCriteriaAdapterListenerChangedEventConsumed()
            criteriaAdapter.listener = subscription().criteriaListener
        }
        criteriaAdapter.submitList(state.screenerCriteriaItems)
        val sub = subscription()
        state.openLocationSelectorEvent?.let {
            sub.onOpenLocationSelectorEventConsumed()
            ScreenerLocationSelectorBottomSheetDialogFragment.show(childFragmentManager, it.params)
        }
        state.openScreenerIndustrySelectorEvent?.let {
            sub.onOpenIndustrySelectorEventConsumed()
            ScreenerIndustrySelectorBottomSheetDialogFragment.show(childFragmentManager, ScreenerIndustrySubscription.Params(true, it.value))
        }
        state.openScreenerThemeSelectorEvent?.let {
            sub.onOpenThemeSelectorEventConsumed()
            ScreenerThemeSelectorBottomSheetDialogFragment.show(childFragmentManager, ScreenerThemeSelectorSubscription.Params(true, it.name, false))
        }
        state.addCriteriaPanelItemClickedEvent?.let {
            sub.onAddCriteriaPanelItemClickedEventConsumed()
            if (it.scrollToBottom) recyclerView.scrollToPosition(recyclerView.adapter!!.itemCount - 1)
            when {
                it.scrollToBottom -> if (it.isQuickScreenerClicked) LearnMoreBottomSheet.FACTORY.showStandard(childFragmentManager) else LearnMoreBottomSheet.FACTORY.showMultiSort(childFragmentManager)
                it.isQuickScreenerClicked -> sub.requestCriteriaSelector(ScreenerCriteriaScreenType.STANDARD)
                it.isMultiSortScreenerClicked -> sub.requestCriteriaSelector(ScreenerCriteriaScreenType.MULTI_SORT)
                else -> ScreenerSelectionHelper.openDisclosure()
            }
        }
        state.openCriteriaSelectorRequestStateChangedEvent?.let { event ->
            sub.onOpenCriteriaSelectorRequestStateChangedEventConsumed()
            event.criteriaSelector?.takeIf { event.requestState == RequestState.Finished }?.let {
                ScreenerCriteriaActivity.launch(requireActivity(), criteriaLauncher, it, true)
            }
        }
        state.showClearAllCriteriaWarningEvent?.let {
            sub.onShowClearAllCriteriaWarningEventConsumed()
            TwsDialogFragment.tryShow(childFragmentManager, warning(CLEAR_ALL_WARNING, R.string.ARE_YOU_SURE), CLEAR_ALL_WARNING)
        }
        state.showUniverseChangeWarningEvent?.let {
            sub.onShowUniverseChangeWarningEventConsumed()
            TwsDialogFragment.tryShow(childFragmentManager, warning(UNIVERSE_CHANGE_WARNING, R.string.WARNING), UNIVERSE_CHANGE_WARNING,
                bundleOf(PARAMS to it.popUpMenuItemClickedParams))
        }
        state.savingRequestStateChangedEvent?.let { event ->
            subscription().onSavingRequestStateChangedEventConsumed()
            if (event.requestState == RequestState.Finished) requireActivity().run { setResult(Activity.RESULT_OK, Intent().putExtra(NAME, event.savedScreenerId)); finish() }
        }
    }

    /** A warning that the screener's criteria go, before they do. */
    private fun warning(id: String, title: Int) = TwsDialogFragmentParams(
        id = id,
        dialogTitle = StringResources.getString(title),
        desc = StringResources.getString(R.string.SCREENER_CRITERIA_WILL_BE_REMOVED),
        okText = StringResources.getString(R.string.CONTINUE),
        cancelText = StringResources.getString(R.string.CANCEL)
    )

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
        private const val CLEAR_ALL_WARNING = "CLEAR_ALL_CRITERIA_WARNING"
        private const val UNIVERSE_CHANGE_WARNING = "UNIVERSE_CHANGE_WARNING"

        fun newInstance(extras: Bundle?): AlbeVikFragment = AlbeVikFragment().apply { arguments = extras }
    }
}
